package site.obvoro.common.admin.entity;

/**
 * 用户单价权限：隐藏、只读、可修改
 */
public class TUserUPControl {
    public static final int upHide = 0;
    public static final int upReadonly = 1;
    public static final int upAllow = 2;
}
