/*
 * Corp-wide switch; any stored value other than exactly "on" reads as false.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：派工单生成领料单，默认关闭
 */
public class EnableWorkToBA {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableWorkToBA.class, "off"));
    }
}
