/*
 * Read per user, not per corp, so each user turns it on separately with the value "on".
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：允许查看所有人员建立的单据，默认关闭（只看自己建立的）
 */
public class ShowAllCus {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.user(handle, ShowAllCus.class, "off"));
    }
}
