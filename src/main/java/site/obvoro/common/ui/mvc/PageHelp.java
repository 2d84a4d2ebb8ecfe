package site.obvoro.common.ui.mvc;

import cn.cerc.ui.core.UIComponent;

import site.obvoro.common.ui.parts.UISheetHelp;

/**
 * 页面说明：页面的帮助文字（帮助文档 pagehelp 表，未编写时显示通用说明）
 */
public class PageHelp {

    public static UISheetHelp get(UIComponent toolbar, String pageId) {
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("操作说明：%s", pageId);
        return section;
    }
}
