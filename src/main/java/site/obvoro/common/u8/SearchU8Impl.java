package site.obvoro.common.u8;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;

/**
 * U8 ERP 连结的插件：检查单据是否已同步至 U8。U8 是另一个程序，本程序没有这种插件
 */
public interface SearchU8Impl extends PluginsImpl {

    void isSyncToU8(IHandle handle, String tbNo, List<String> types) throws DataException;
}
