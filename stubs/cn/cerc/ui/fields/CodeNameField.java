// Stand-in for the framework's CodeNameField, written from this module's calls: a code field
// shown with the name of the code (from another field).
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

    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        super.outputInput(html, row);
        if (nameField != null && row != null && !isHidden())
            html.println("<div>%s</div>", HtmlWriter.escape(row.getString(nameField)));
    }
}
