/*
 * A missing row falls back to "off", so the switch stays false until "on" is stored.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：单据明细可各自指定仓别，默认关闭
 */
public class EnableTranDetailCW {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableTranDetailCW.class, "off"));
    }
}
