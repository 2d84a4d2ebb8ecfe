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
        // saveTran('Form.saveData',this): the page's script posts the head and the edited lines as
        // JSON; here the form is posted there with saveTran=1 and the dispatcher builds the JSON
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("saveTran(?:_phone)?\\('([^']+)'")
                .matcher(getOnclick() == null ? "" : getOnclick());
        if (m.find()) {
            html.println("<button type=\"submit\" formaction=\"%s\" name=\"saveTran\" value=\"1\">%s</button>",
                    HtmlWriter.escape(m.group(1)), HtmlWriter.escape(getName()));
            return;
        }
        String code = getField() != null ? getField() : getId();
        // cancelAlter(this): the page's script asks, then posts the form with this button
        boolean posts = getOnclick() != null && getOnclick().startsWith("cancelAlter(");
        html.println("<button type=\"%s\" name=\"%s\" value=\"%s\"%s>%s</button>", posts ? "submit" : type, HtmlWriter.escape(code),
                HtmlWriter.escape(data), getOnclick() == null || posts ? "" : " onclick=\"" + HtmlWriter.escape(getOnclick()) + "\"",
                HtmlWriter.escape(getName()));
    }

    private String type = "submit";

    /**
     * "button" buttons are run by the product's scripts (not served), so they do nothing here, except
     * where the script would post the form: saveTran(...) and cancelAlter(...) (see outputInput).
     */
    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    /** The phone style class of the button; the product's styles are not served. */
    public ButtonField setCSSClass_phone(String cssClass) {
        return this;
    }
}
