package site.obvoro.common.admin.options.user;

/**
 * 用户参数：报工默认制程（值由 SvrUserOption.getOptionValue 读取）
 */
public class BAOPDefaultProcCode {
}
