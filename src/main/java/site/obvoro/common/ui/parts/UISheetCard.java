package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 卡片：标题与其下的内容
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
        html.println("<section><h3>%s</h3>", HtmlWriter.escape(caption));
        for (UIComponent child : getComponents()) {
            html.print("<div>");
            child.output(html);
            html.println("</div>");
        }
        html.println("</section>");
    }
}
