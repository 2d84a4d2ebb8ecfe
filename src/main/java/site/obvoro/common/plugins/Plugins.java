/*
 * Forwards page-extension hooks to account-specific plugins. list() fetches every FormPageImpl
 * from PluginsFactory for the form's handle and keeps those whose getFormId equals the form's
 * simple class name. Each static attach method then forwards to those plugins, but only when the
 * section has the expected UI type; otherwise it does nothing. The CustomForm overload of
 * attachMenu also runs every AttachImpl plugin, and those get no form-id filtering.
 */
package site.obvoro.common.plugins;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;

import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.CustomForm;

/**
 * 页面插件：帐套专用的插件（FormPageImpl，支持当前帐套的 Spring 元件）为某表单的某页面（funcCode）加入链接、
 * 打印、底部按钮与合计。产品的定制插件库（定制菜单、打印）不在此程序中：没有插件时不加入任何项目。
 */
public class Plugins {

    /** 某表单页面的帐套插件：getFormId() 为表单类名 */
    public interface FormPageImpl extends PluginsImpl {
        /**
         * Compared with the form's simple class name, so a plugin returns for example FrmSendPrint
         * rather than a package-qualified name.
         */
        String getFormId();

        /**
         * Every hook defaults to a no-op, so a plugin overrides only the hooks it needs.
         */
        default void attachMenu(IHandle form, UISheetUrl section, String funcCode) {
        }

        default void attachPrint(IHandle form, UISheetUrl section, String tbNo, Object param1, String param2,
                String funcCode) {
        }

        /**
         * Returns true when the plugin added a footer button. The default adds none and returns
         * false.
         */
        default boolean attachFooter(IHandle form, UIFooter footer, String funcCode) {
            return false;
        }

        default void attachDataTotal(IHandle form, UISheetLine section, DataSet dataOut, String funcCode) {
        }
    }

    private static List<FormPageImpl> list(Object form) {
        // A form that is not an IHandle gets no plugins. This is also what makes the IHandle casts
        // in the callers below hold.
        if (!(form instanceof IHandle))
            return List.of();
        String formId = form.getClass().getSimpleName();
        // The factory returns every plugin of this type for the account, and the form-id filter is
        // applied afterwards.
        return PluginsFactory.getPluginsList((IHandle) form, FormPageImpl.class).stream()
                .filter(item -> formId.equals(item.getFormId())).toList();
    }

    public static void attachMenu(Object form, UIComponent section, String funcCode) {
        if (section instanceof UISheetUrl)
            list(form).forEach(item -> item.attachMenu((IHandle) form, (UISheetUrl) section, funcCode));
    }

    public static void attachMenu(Object form, UIComponent section, String funcCode, boolean isPhone) {
        attachMenu(form, section, funcCode);
    }

    /**
     * 定制打印：由帐套插件（FormPageImpl.attachPrint）在打印区块 section（单据的打印选单）加入打印链接；tbNo 为单号
     * （可为空），param1、param2 为页面的附加参数（如导出设定 ExportFile 与单据状态）。产品的定制插件库不在此程序中，
     * 没有插件时不加入任何项目
     */
    public static void attachPrint(Object form, UIComponent section, String tbNo, Object param1, String param2,
            String funcCode) {
        if (section instanceof UISheetUrl)
            list(form).forEach(item -> item.attachPrint((IHandle) form, (UISheetUrl) section, tbNo, param1, param2,
                    funcCode));
    }

    /** 返回是否有插件加入了底部按钮 */
    public static boolean attachFooter(Object form, UIComponent footer, String funcCode) {
        // Any plugin returning true makes the result true. Because |= does not short-circuit,
        // every plugin is still called and can add its buttons.
        boolean result = false;
        if (footer instanceof UIFooter)
            for (FormPageImpl item : list(form))
                result |= item.attachFooter((IHandle) form, (UIFooter) footer, funcCode);
        return result;
    }

    /**
     * The parameters are already typed as IHandle and UISheetLine, so no instanceof checks are
     * needed here.
     */
    public static void attachDataTotal(IHandle form, UISheetLine section, DataSet dataOut, String funcCode) {
        list(form).forEach(item -> item.attachDataTotal(form, section, dataOut, funcCode));
    }


    /** 导入与链接的插件：为表单某页面的工具栏加入链接 */
    public interface AttachImpl extends PluginsImpl {
        /** 表单 form 的方法 funcCode 的工具栏区块 section 加入链接；importKey 为导入的代码（可为空） */
        void attach(CustomForm form, UISheetUrl section, String importKey, String funcCode);
    }

    /** 表单的帐套插件（FormPageImpl.attachMenu）与导入链接插件（AttachImpl）一并加入链接 */
    public static void attachMenu(CustomForm form, UISheetUrl section, String funcCode) {
        // Casting to IHandle selects the Object overload rather than this one, so the call does
        // not recurse. Form plugins run first, then the import links with a null importKey.
        attachMenu((IHandle) form, section, funcCode);
        attachImport(form, section, null, funcCode);
    }

    public static void attachImport(CustomForm form, UISheetUrl section, String importKey, String funcCode) {
        // Every AttachImpl plugin for the form's account is called, with no form-id filtering of
        // the kind list() applies.
        for (AttachImpl item : PluginsFactory.getPluginsList(form, AttachImpl.class))
            item.attach(form, section, importKey, funcCode);
    }
}
