// Stand-in for the framework's BooleanField, written from this module's calls: a yes/no field,
// shown as 是/否 in a grid and as a check box in a form.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field, 2);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public String getText(DataRow row) {
        return row == null ? "" : row.getBoolean(getField()) ? "是" : "否";
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        boolean checked = row != null && row.getBoolean(getField());
        html.println("<div><label><input type=\"checkbox\" name=\"%s\" value=\"true\"%s%s/> %s</label></div>", getField(),
                checked ? " checked" : "", isReadonly() ? " disabled" : "", HtmlWriter.escape(getName()));
    }
}
