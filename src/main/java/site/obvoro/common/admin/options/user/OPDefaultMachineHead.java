/*
 * Reads the row for the handle's user only; another user's setting has no effect here.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：生产报工单默认机长，默认空
 */
public class OPDefaultMachineHead {

    public static String value(IHandle handle) {
        return OptionReader.user(handle, OPDefaultMachineHead.class, "");
    }
}
