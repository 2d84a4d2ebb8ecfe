/*
 * Returns true only for "on"; values such as "true" or "1" are treated as off.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：派工单送检管控，默认关闭
 */
public class EnableProductSubmitCheck {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableProductSubmitCheck.class, "off"));
    }
}
