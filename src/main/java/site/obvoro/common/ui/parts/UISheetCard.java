/*
 * Card block that prints an escaped caption heading, then each visible child component in its own
 * div, in child order.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 资料卡片：标题与逐行内容
 */
public class UISheetCard extends UIComponent {
    private String caption = "";

    public UISheetCard(UIComponent owner) {
        super(owner);
    }

    public UISheetCard setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"sheetCard\"><h3>%s</h3>", HtmlWriter.escape(caption));
        for (UIComponent child : getComponents()) {
            // Hidden children produce no wrapper div at all, so they leave no empty rows in the
            // card.
            if (child.isVisible()) {
                html.print("<div>");
                child.output(html);
                html.println("</div>");
            }
        }
        html.println("</div>");
    }
}
