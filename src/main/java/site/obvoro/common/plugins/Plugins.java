package site.obvoro.common.plugins;

import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * 表单的定制链接：帐套的插件（AttachImpl）可在表单方法的工具栏加入菜单或导入链接
 */
public class Plugins {

    public interface AttachImpl extends PluginsImpl {
        /** 表单 form 的方法 funcCode 的工具栏区块 section 加入链接；importKey 为导入的代码（可为空） */
        void attach(CustomForm form, UISheetUrl section, String importKey, String funcCode);
    }

    public static void attachMenu(CustomForm form, UISheetUrl section, String funcCode) {
        attachImport(form, section, null, funcCode);
    }

    public static void attachImport(CustomForm form, UISheetUrl section, String importKey, String funcCode) {
        for (AttachImpl item : PluginsFactory.getPluginsList(form, AttachImpl.class))
            item.attach(form, section, importKey, funcCode);
    }
}
