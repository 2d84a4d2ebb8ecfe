/*
 * The bean's getValue delegates to the static value, so injected and static callers read the same
 * per-user row, which is empty when unset.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：用户所在的生产部门，默认为空
 */
@Component
public class LineDepartment {

    public String getValue(IHandle handle) {
        return value(handle);
    }

    public static String value(IHandle handle) {
        return OptionReader.user(handle, LineDepartment.class, "");
    }
}
