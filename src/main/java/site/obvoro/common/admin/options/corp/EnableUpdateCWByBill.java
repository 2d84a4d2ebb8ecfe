/*
 * Corp switch keyed by this class's simple name and true only for the exact text "on".
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：商品默认储位跟随单据变化，默认关闭
 */
public class EnableUpdateCWByBill {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableUpdateCWByBill.class, "off"));
    }
}
