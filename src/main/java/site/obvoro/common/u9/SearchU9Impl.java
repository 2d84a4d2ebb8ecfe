package site.obvoro.common.u9;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsImpl;

/**
 * 用友 U9 连接的插件：把单据状态同步到 U9。U9 是另一个程序，本程序未连接，没有此插件的实现。
 */
public interface SearchU9Impl extends PluginsImpl {

    void syncToU9(IHandle handle, String tbNo, int status);
}
