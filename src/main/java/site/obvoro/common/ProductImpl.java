package site.obvoro.common;

/**
 * 产品版本
 */
public interface ProductImpl {
}
