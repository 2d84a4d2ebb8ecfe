// Stand-in for the framework's UITextBox, written from this module's calls: an input box.
package cn.cerc.ui.vcl.ext;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UITextBox extends UIComponent {
    private String type = "text";
    private String name;
    private String value = "";

    public UITextBox(UIComponent owner) {
        super(owner);
    }

    public UITextBox setType(String type) {
        this.type = type;
        return this;
    }

    public UITextBox setName(String name) {
        this.name = name;
        return this;
    }

    public UITextBox setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<input type=\"%s\" name=\"%s\" value=\"%s\"%s/>", type, HtmlWriter.escape(name),
                HtmlWriter.escape(value), attrs());
    }
}
