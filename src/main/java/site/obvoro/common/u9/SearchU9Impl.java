/*
 * Plugin contract with two calls, each taking a document number and an int status. syncToU9BA also
 * takes a body dataset and may throw DataValidateException.
 */
package site.obvoro.common.u9;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsImpl;

/**
 * 用友 U9 接口插件：把单据（领料单的单身）与单据状态同步到 U9。U9 是外部 ERP，此程序未连接，没有此插件的实现
 * （plain stand-in）：不会有帐套取得此插件。
 */
public interface SearchU9Impl extends PluginsImpl {

    void syncToU9BA(IHandle handle, String tbNo, int status, DataSet body) throws cn.cerc.mis.core.DataValidateException;

    void syncToU9(IHandle handle, String tbNo, int status);
}
