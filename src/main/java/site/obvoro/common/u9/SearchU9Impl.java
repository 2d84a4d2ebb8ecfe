package site.obvoro.common.u9;

import cn.cerc.ui.plugins.PluginsImpl;

/**
 * U9 ERP 连结的插件。U9 是另一个程序，本程序没有这种插件
 */
public interface SearchU9Impl extends PluginsImpl {

    /** 将单据的状态同步至 U9 */
    void syncToU9(cn.cerc.db.core.IHandle handle, String tbNo, int status) throws cn.cerc.db.core.DataException;
}
