package site.obvoro.common.admin.entity;

/**
 * 用户的进货单价权限
 */
public class TUserUPControl {
    /** 不显示 */
    public static final int upHide = 0;
    /** 只读 */
    public static final int upReadonly = 1;
    /** 可修改 */
    public static final int upReadWrite = 2;
}
