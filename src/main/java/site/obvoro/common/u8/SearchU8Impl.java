/*
 * Plugin contract, through PluginsImpl, with one call that takes a handle, a document number and a
 * list of type names, and may stop the caller with DataValidateException.
 */
package site.obvoro.common.u8;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

/**
 * 用友 U8 接口插件。U8 是外部 ERP，此程序中没有其实现（plain stand-in）：不会有帐套取得此插件。
 */
public interface SearchU8Impl extends PluginsImpl {

    void isSyncToU8(IHandle handle, String tbNo, List<String> types) throws cn.cerc.mis.core.DataValidateException;
}
