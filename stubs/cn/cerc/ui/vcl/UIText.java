// Stand-in for the framework's UIText, written from this module's calls: a piece of HTML text.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    private String text = "";

    public UIText(UIComponent owner) {
        super(owner);
    }

    public UIText setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println(text);
    }

    public UIText() {
        super();
    }
}
