package site.obvoro.common.core.other;

/**
 * 单据的保存操作
 */
public interface TBSaveOperate {
}
