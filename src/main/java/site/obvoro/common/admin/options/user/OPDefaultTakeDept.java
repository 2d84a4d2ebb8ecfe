/*
 * Static per-user lookup; the stored text is returned untouched, and is empty when the user has
 * none.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：生产报工单默认转至部门，默认空
 */
public class OPDefaultTakeDept {

    public static String value(IHandle handle) {
        return OptionReader.user(handle, OPDefaultTakeDept.class, "");
    }
}
