// Stand-in for the framework's UILabel, written from this module's calls: the caption of an input,
// a label of HTML text.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    private String forId;
    private String text = "";

    public UILabel(UIComponent owner) {
        super(owner);
    }

    public UILabel setFor(String forId) {
        this.forId = forId;
        return this;
    }

    public UILabel setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<label%s%s>%s</label>", attrs(), forId == null ? "" : " for=\"" + HtmlWriter.escape(forId) + "\"",
                text);
    }
}
