// Stand-in for the framework's CodeNameField, written from this module's calls: a form input of a
// code with its name shown beside it, taken from another field of the record (setNameField, else
// field_name). The selection dialog that fills it is the product's script, which is not served, so
// the code is typed in.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    public String getNameField() {
        return nameField;
    }

    @Override
    public CodeNameField setDialog(String... dialog) {
        super.setDialog(dialog);
        return this;
    }

    @Override
    public CodeNameField setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        String code = row == null ? "" : row.getString(getField());
        String name = row == null ? "" : row.getString(nameField != null ? nameField : getField() + "_name");
        html.println("<div><label for=\"%s\">%s</label> <input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"/> %s</div>",
                getField(), HtmlWriter.escape(getName()), getField(), getField(), HtmlWriter.escape(code),
                HtmlWriter.escape(name));
    }
}
