/*
 * Reads the corp-level row only; any value other than exactly "on" means disabled.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：自动MRP演算，默认关闭
 */
public class EnableAutoMRP {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableAutoMRP.class, "off"));
    }
}
