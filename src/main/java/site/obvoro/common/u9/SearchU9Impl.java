package site.obvoro.common.u9;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsImpl;

/**
 * 用友 U9 接口插件。U9 是外部 ERP，此程序中没有其实现（plain stand-in）：不会有帐套取得此插件。
 */
public interface SearchU9Impl extends PluginsImpl {

    void syncToU9BA(IHandle handle, String tbNo, int status, DataSet body) throws cn.cerc.mis.core.DataValidateException;
}
