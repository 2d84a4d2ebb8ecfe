package site.obvoro.common.admin.options.user;

/**
 * 用户参数：领料单、报工单默认制程（参数代码为类名，值由 SvrUserOption.getOptionValue 读取）
 */
public class BAOPDefaultProcCode {
}
