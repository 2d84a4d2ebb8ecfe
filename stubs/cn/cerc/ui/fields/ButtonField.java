// Stand-in for the framework's ButtonField, written from this module's calls: a submit button;
// its field is posted with its data when it is pressed.
package cn.cerc.ui.fields;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends AbstractField {
    private String data;

    public ButtonField(UIComponent owner, String name, String field, String data) {
        super(owner, name, field, 0);
        this.data = data;
    }

    public ButtonField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    public String getData() {
        return data;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        String code = getField() != null ? getField() : getId();
        html.println("<button type=\"" + type + "\" name=\"%s\" value=\"%s\">%s</button>", HtmlWriter.escape(code),
                HtmlWriter.escape(data), HtmlWriter.escape(getName()));
    }

    private String type = "submit";

    /** "button" makes a button that only the product's script acts on (not served). */
    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    /** The style class on phones: this program serves desktop pages. */
    public ButtonField setCSSClass_phone(String cssClass) {
        return this;
    }
}
