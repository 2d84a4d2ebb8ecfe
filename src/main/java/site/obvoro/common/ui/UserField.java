/*
 * Column bound to a user code that displays the escaped name from a separate column, both in grids
 * and as a read-only label in forms.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 人员栏位：显示人员代码对应的姓名栏位
 */
public class UserField extends AbstractField {
    private final String nameField;

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, 4);
        this.nameField = nameField;
    }

    @Override
    public String getText(DataRow row) {
        // The code column itself is never shown; only nameField is read.
        return HtmlWriter.escape(row.getString(nameField));
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        // Writes a label and the name instead of an input, so this field posts no value back.
        html.println("<div><label>%s</label> %s</div>", getName(), getText(row));
    }
}
