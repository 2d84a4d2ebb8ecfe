/*
 * The stored text is compared case-sensitively with "on"; every other value, including no value,
 * reads as false.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：计划工单按单序更新备料欠数，默认关闭
 */
public class EnableMakelistbByIt {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableMakelistbByIt.class, "off"));
    }
}
