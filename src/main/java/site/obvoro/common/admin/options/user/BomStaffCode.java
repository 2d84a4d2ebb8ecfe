/*
 * Returns the raw comma-separated text unsplit; when the user has no row, the result is an empty
 * string.
 */
package site.obvoro.common.admin.options.user;

/**
 * 用户参数：计件默认员工代码，多个以逗号分隔（参数代码为类名，值由 SvrUserOption.getOptionValue 读取）
 */
public class BomStaffCode {

    public static String value(cn.cerc.db.core.IHandle handle) {
        return site.obvoro.common.admin.options.OptionReader.user(handle, BomStaffCode.class, "");
    }
}
