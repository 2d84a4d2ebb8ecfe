package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：领料单、报工的默认制程代码，默认为空
 */
public class BAOPDefaultProcCode {

    public static String value(IHandle handle) {
        return OptionReader.user(handle, BAOPDefaultProcCode.class, "");
    }
}
