package site.obvoro.common.core.other;

/**
 * 单据的状态变更操作
 */
public interface TBStatusOperate {
}
