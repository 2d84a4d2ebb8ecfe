/*
 * Spring bean returning the stored text unsplit, so turning "A,B" into separate grades is left to
 * the caller.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：品质等级管理，值为以逗号分隔的品质等级（如 A,B），空为不启用
 */
@Component
public class EnableABQualityManage {

    public String getValue(IHandle handle) {
        return OptionReader.corp(handle, EnableABQualityManage.class, "");
    }
}
