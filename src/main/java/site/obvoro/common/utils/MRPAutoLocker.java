package site.obvoro.common.utils;

/**
 * MRP 运算锁的名称：生产订单与 MRP 运算以此名称的锁互斥
 */
public class MRPAutoLocker {
}
