/*
 * A link list that behaves exactly like UISheetUrl, except that its caption is preset to the
 * export heading.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 工具栏区块：导出链接
 */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner);
        setCaption("数据导出");
    }
}
