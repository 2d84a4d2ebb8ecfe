/*
 * Reports whether the account's option keyed by this class is exactly on; any other value, or
 * none, reads as off.
 */
package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套设置：扫码派工时不检查部门代码长度，默认关闭
 */
public class WorkPlanSkipDeptVerify {

    public static boolean check(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, WorkPlanSkipDeptVerify.class, "off"));
    }
}
