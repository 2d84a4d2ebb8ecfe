/*
 * Toolbar section that wraps the inherited output of its children in a sheet div. The div is
 * headed by a bold, escaped caption that defaults to the totals heading.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 工具栏区块：合计等数据行
 */
public class UISheetLine extends UIComponent {
    private String caption = "数据合计";

    public UISheetLine(UIComponent owner) {
        super(owner);
    }

    public UISheetLine setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"sheet\"><b>%s</b>", HtmlWriter.escape(caption));
        // Child content is written between the caption and the closing tag.
        super.output(html);
        html.println("</div>");
    }
}
