/*
 * Flag read from the corp-level options row; true only when its value equals "on".
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：启用同步外部ERP，默认关闭
 */
public class EnableSyncERP {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableSyncERP.class, "off"));
    }
}
