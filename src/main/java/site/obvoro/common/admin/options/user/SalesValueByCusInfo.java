package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：营业额归属按客户资料的业务员，默认否
 */
public class SalesValueByCusInfo {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.user(handle, SalesValueByCusInfo.class, "off"));
    }
}
