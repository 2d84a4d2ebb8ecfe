/*
 * Ordinals 0 to 2 are stored in options, so the order of the constants must not change.
 */
package site.obvoro.common.admin.entity;

/**
 * 用户单价显示控制（权限）：隐藏、显示（只读）、可修改；参数值存其序号
 */
public enum TUserUPControl {
    upHide, upReadonly, upReadWrite;
}
