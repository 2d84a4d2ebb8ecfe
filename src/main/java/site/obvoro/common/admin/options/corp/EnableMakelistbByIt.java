package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：采购计划按订单单序分开管理，默认关闭
 */
public class EnableMakelistbByIt {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableMakelistbByIt.class, "off"));
    }
}
