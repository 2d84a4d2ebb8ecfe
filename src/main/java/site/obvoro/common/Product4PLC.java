package site.obvoro.common;

/**
 * 连锁版
 */
public class Product4PLC implements ProductImpl {
}
