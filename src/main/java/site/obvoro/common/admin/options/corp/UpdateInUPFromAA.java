/*
 * Corp option compared with "on" exactly; no row yields the "off" default and therefore false.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：入库时更新商品成本单价，默认关闭
 */
public class UpdateInUPFromAA {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, UpdateInUPFromAA.class, "off"));
    }
}
