// Stand-in for the framework's UIInput, written from this module's calls: an <input> with its name,
// type, value and attributes.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIComponent {
    private String name;
    private String inputType = "text";
    private String value = "";

    public UIInput(UIComponent owner) {
        super(owner);
    }

    public UIInput setName(String name) {
        this.name = name;
        return this;
    }

    public UIInput setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public UIInput setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInput setHidden(boolean hidden) {
        if (hidden)
            this.inputType = "hidden";
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"%s\" name=\"%s\" value=\"%s\"%s", inputType, HtmlWriter.escape(name),
                HtmlWriter.escape(value), attrs());
        getCssProperties().forEach((k, v) -> html.print(" %s=\"%s\"", k, HtmlWriter.escape(v)));
        html.print("/>");
    }
}
