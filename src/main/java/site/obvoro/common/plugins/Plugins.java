package site.obvoro.common.plugins;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * 页面插件：帐套专用的插件（FormPageImpl，支持当前帐套的 Spring 元件）为某表单的某页面（funcCode）加入链接、
 * 打印、底部按钮与合计
 */
public class Plugins {

    /** 某表单页面的帐套插件：getFormId() 为表单类名 */
    public interface FormPageImpl extends PluginsImpl {
        String getFormId();

        default void attachMenu(IHandle form, UISheetUrl section, String funcCode) {
        }

        default void attachPrint(IHandle form, UISheetUrl section, String tbNo, String service, String key,
                String funcCode) {
        }

        default boolean attachFooter(IHandle form, UIFooter footer, String funcCode) {
            return false;
        }

        default void attachDataTotal(IHandle form, UISheetLine section, DataSet dataOut, String funcCode) {
        }
    }

    private static java.util.List<FormPageImpl> list(IHandle form) {
        String formId = form.getClass().getSimpleName();
        return PluginsFactory.getPluginsList(form, FormPageImpl.class).stream()
                .filter(item -> formId.equals(item.getFormId())).toList();
    }

    public static void attachMenu(IHandle form, UISheetUrl section, String funcCode) {
        list(form).forEach(item -> item.attachMenu(form, section, funcCode));
    }

    public static void attachPrint(IHandle form, UISheetUrl section, String tbNo, String service, String key,
            String funcCode) {
        list(form).forEach(item -> item.attachPrint(form, section, tbNo, service, key, funcCode));
    }

    /** 返回是否有插件加入了底部按钮 */
    public static boolean attachFooter(IHandle form, UIFooter footer, String funcCode) {
        boolean result = false;
        for (FormPageImpl item : list(form))
            result |= item.attachFooter(form, footer, funcCode);
        return result;
    }

    public static void attachDataTotal(IHandle form, UISheetLine section, DataSet dataOut, String funcCode) {
        list(form).forEach(item -> item.attachDataTotal(form, section, dataOut, funcCode));
    }
}
