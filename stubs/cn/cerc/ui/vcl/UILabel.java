// Stand-in for the framework's UILabel, written from this module's calls: a label of HTML text.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    private String text = "";

    public UILabel(UIComponent owner) {
        super(owner);
    }

    public UILabel setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<label%s>%s</label>", attrs(), text);
    }
}
