/*
 * Returns the current user's stored text as it is, or an empty string when that user has no row.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：领料单、报工单默认制程代码，默认空（参数代码为类名，值也可由 SvrUserOption.getOptionValue 读取）
 */
public class BAOPDefaultProcCode {

    public static String value(IHandle handle) {
        return OptionReader.user(handle, BAOPDefaultProcCode.class, "");
    }
}
