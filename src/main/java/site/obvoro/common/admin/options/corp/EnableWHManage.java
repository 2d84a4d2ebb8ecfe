/*
 * Also gates CsmCommonTools.checkCWCodeByTB; only the exact value "on" turns the warehouse check
 * on.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：启用多仓别管理，默认关闭
 */
public class EnableWHManage {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableWHManage.class, "off"));
    }
}
