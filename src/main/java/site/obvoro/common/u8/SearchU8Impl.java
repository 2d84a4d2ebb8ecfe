package site.obvoro.common.u8;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;

/**
 * 用友 U8 连接的插件：检查单据是否已同步到 U8。U8 是另一个程序，本程序未连接，没有此插件的实现。
 */
public interface SearchU8Impl extends PluginsImpl {

    void isSyncToU8(IHandle handle, String tbNo, List<String> tables) throws DataValidateException;
}
