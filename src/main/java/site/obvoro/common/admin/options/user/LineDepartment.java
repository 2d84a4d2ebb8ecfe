package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：产线部门（报工查询的默认部门），默认为空
 */
@Component
public class LineDepartment {

    public String getValue(IHandle handle) {
        return OptionReader.user(handle, LineDepartment.class, "");
    }
}
