// Stand-in for the framework's StrongItem, written from this module's calls: a caption (html, as
// the callers write it) with a value in bold, such as a total.
package cn.cerc.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class StrongItem extends UIComponent {
    private String name = "";
    private Object value = "";

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public StrongItem setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public StrongItem setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div%s>%s: <strong>%s</strong></div>", attrs(), name, HtmlWriter.escape(value));
    }
}
