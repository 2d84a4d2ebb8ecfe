// Stand-in for the framework's CodeNameField, written from this module's calls: a code typed into
// the form (its choice dialog is opened by the product's script, not served), shown with its name.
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
    public void outputInput(HtmlWriter html, DataRow row) {
        super.outputInput(html, row);
        if (nameField != null && row != null && row.hasValue(nameField))
            html.println("<div class=\"name\">%s</div>", HtmlWriter.escape(row.getString(nameField)));
    }
}
