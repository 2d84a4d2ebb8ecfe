/*
 * Corp option read by class name; the literal "on" enables it, and anything else or no row
 * disables it.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：启用报表防伪，单据未生效时不允许打印，默认关闭
 */
public class EnableReportSecurity {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableReportSecurity.class, "off"));
    }
}
