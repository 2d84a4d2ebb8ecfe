// Stand-in for the framework's CodeNameField, written from this module's calls: a code input whose
// name is shown from another field of the record.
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
        super.outputInput(html, row);
        if (nameField != null && row != null && row.hasValue(nameField))
            html.println("<span>%s</span>", HtmlWriter.escape(row.getString(nameField)));
    }
}
