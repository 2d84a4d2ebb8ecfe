package site.obvoro.common.plugins;

import cn.cerc.ui.core.UIComponent;

/**
 * 帐套定制的菜单、打印与按钮。它们来自产品的定制插件库，不在此程序中：此处不加入任何项目（plain stand-in）。
 */
public class Plugins {

    public static void attachMenu(Object form, UIComponent section, String funcCode) {
    }

    public static void attachMenu(Object form, UIComponent section, String funcCode, boolean isPhone) {
    }

    public static void attachPrint(Object form, UIComponent section, String tbNo, String param1, String param2,
            String funcCode) {
    }

    public static void attachFooter(Object form, UIComponent footer, String funcCode) {
    }
}
