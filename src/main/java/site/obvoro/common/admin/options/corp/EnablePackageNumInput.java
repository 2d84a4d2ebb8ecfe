/*
 * Queries options on every call, with no caching here; true only for the exact value "on".
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：启用包装数量输入，默认关闭
 */
public class EnablePackageNumInput {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnablePackageNumInput.class, "off"));
    }
}
