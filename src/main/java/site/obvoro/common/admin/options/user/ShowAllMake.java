/*
 * Per-user flag; anything other than the exact text "on", including no row, keeps it off.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：显示所有人员录入的生产记录，默认关闭（只显示自己录入的）
 */
public class ShowAllMake {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.user(handle, ShowAllMake.class, "off"));
    }
}
