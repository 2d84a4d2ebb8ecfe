package site.obvoro.common.admin.entity;

/**
 * 用户的单价权限：隐藏、只读、可读写
 */
public enum TUserUPControl {
    upHide, upReadonly, upReadWrite
}
