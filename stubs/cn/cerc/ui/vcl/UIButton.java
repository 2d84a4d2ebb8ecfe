// Stand-in for the framework's UIButton, written from this module's calls: a submit button that
// posts its name with its value.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIButton extends UIComponent {
    private String name = "";
    private String text = "";
    private String value = "";

    public UIButton(UIComponent owner) {
        super(owner);
    }

    public UIButton setName(String name) {
        this.name = name;
        return this;
    }

    public UIButton setText(String text) {
        this.text = text;
        return this;
    }

    public UIButton setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"submit\" name=\"%s\" value=\"%s\"%s>%s</button>", HtmlWriter.escape(name),
                HtmlWriter.escape(value), attrs() + (onclick == null ? "" : " onclick=\"" + HtmlWriter.escape(onclick) + "\""),
                HtmlWriter.escape(text));
    }

    /** The click handler of the product's script, which is not served: kept as the tag's onclick. */
    public UIButton setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    private String onclick;
}
