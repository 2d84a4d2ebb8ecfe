package site.obvoro.common.plugins;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * 表单的通用插件：帐套专属的菜单、打印与合计（各为实作对应介面、且支持当前帐套的 Spring 元件），依表单方法（funcCode）加入
 */
public class Plugins {

    public interface AttachMenuImpl extends PluginsImpl {
        void attachMenu(IHandle handle, UISheetUrl section, String funcCode);
    }

    public interface AttachPrintImpl extends PluginsImpl {
        void attachPrint(IHandle handle, UISheetUrl section, String tbNo, String service, String key, String funcCode);
    }

    public interface AttachDataTotalImpl extends PluginsImpl {
        void attachDataTotal(IHandle handle, UISheetLine section, DataSet dataSet, String funcCode);
    }

    public static void attachMenu(IHandle handle, UISheetUrl section, String funcCode) {
        PluginsFactory.getPluginsList(handle, AttachMenuImpl.class)
                .forEach(item -> item.attachMenu(handle, section, funcCode));
    }

    public static void attachPrint(IHandle handle, UISheetUrl section, String tbNo, String service, String key,
            String funcCode) {
        PluginsFactory.getPluginsList(handle, AttachPrintImpl.class)
                .forEach(item -> item.attachPrint(handle, section, tbNo, service, key, funcCode));
    }

    public static void attachDataTotal(IHandle handle, UISheetLine section, DataSet dataSet, String funcCode) {
        PluginsFactory.getPluginsList(handle, AttachDataTotalImpl.class)
                .forEach(item -> item.attachDataTotal(handle, section, dataSet, funcCode));
    }
}
