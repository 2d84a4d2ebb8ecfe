// Stand-in for the framework's UIDiv, written from this module's calls: a div with text (the text is
// written as given, it may hold HTML) and child parts.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {
    private String text = "";

    public UIDiv(UIComponent owner) {
        super(owner);
    }

    public UIDiv setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div%s>%s", attrs(), text);
        super.output(html);
        html.println("</div>");
    }
}
