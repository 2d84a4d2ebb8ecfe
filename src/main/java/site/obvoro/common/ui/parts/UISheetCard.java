package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 内容区卡片：标题及其下的文字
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
        html.print("<div class=\"card\"><h3>%s</h3>", HtmlWriter.escape(caption));
        for (UIComponent item : getComponents()) {
            html.print("<div>");
            item.output(html);
            html.print("</div>");
        }
        html.println("</div>");
    }
}
