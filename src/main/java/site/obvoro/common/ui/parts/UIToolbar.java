/*
 * Toolbar container that wraps its children's inherited output in a toolbar div.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 页面右侧工具栏：说明、相关链接、合计等区块
 */
public class UIToolbar extends UIComponent {

    public UIToolbar(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        // Without children nothing is printed, so pages with no toolbar sections get no empty
        // wrapper.
        if (getComponents().isEmpty())
            return;
        html.println("<div class=\"toolbar\">");
        super.output(html);
        html.println("</div>");
    }
}
