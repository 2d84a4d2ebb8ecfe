package site.obvoro.common.utils;

/**
 * MRP 自动运算的锁（以类名为锁的分组）
 */
public class MRPAutoLocker {
}
