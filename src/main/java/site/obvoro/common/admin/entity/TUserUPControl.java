package site.obvoro.common.admin.entity;

/**
 * 用户单价权限：隐藏（0）、只读（1）、可读写（2，即可修改）
 */
public enum TUserUPControl {
    upHide, upReadonly, upReadWrite
}
