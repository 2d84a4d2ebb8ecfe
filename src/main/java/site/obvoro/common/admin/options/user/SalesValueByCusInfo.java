/*
 * Per-user switch: true only when the handle's user has this option stored as exactly "on".
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：新增单据时业务人员取客户资料中的业务员，默认关闭
 */
public class SalesValueByCusInfo {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.user(handle, SalesValueByCusInfo.class, "off"));
    }
}
