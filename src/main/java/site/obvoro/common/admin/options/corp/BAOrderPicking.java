/*
 * Only the exact, case-sensitive value "on" turns it on; "ON" or any other text counts as off.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：生产领料按订单扫描领料，默认关闭
 */
public class BAOrderPicking {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, BAOrderPicking.class, "off"));
    }
}
