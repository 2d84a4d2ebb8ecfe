package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：用户所属生产线部门，默认空
 */
public class LineDepartment {

    public static String value(IHandle handle) {
        return OptionReader.user(handle, LineDepartment.class, "");
    }
}
