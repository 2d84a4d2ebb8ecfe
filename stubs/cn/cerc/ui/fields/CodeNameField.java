// Stand-in for the framework's CodeNameField, written from this module's calls: a form input of a
// code with its name shown beside it, taken from another field of the record (setNameField, else
// field_name); in a grid it shows the name when there is one. The selection dialog that fills it is
// the product's script, which is not served, so the code is typed in.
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
    public String getText(DataRow row) {
        if (nameField != null && row != null && row.hasValue(nameField))
            return HtmlWriter.escape(row.getString(nameField));
        return super.getText(row);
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

    /** Typed in, as the dialog that fills it is not served. */
    @Override
    public boolean isReadonly() {
        return false;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        super.outputInput(html, row);
        if (row != null && !isHidden()) {
            String name = row.getString(nameField != null ? nameField : getField() + "_name");
            if (!name.isEmpty())
                html.println("<div>%s</div>", HtmlWriter.escape(name));
        }
    }
}
