// Stand-in for the framework's BooleanField, written from this module's calls: a yes/no field,
// a check box in a form and 是/否 in a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    @Override
    public String getText(DataRow row) {
        return row == null ? "" : row.getBoolean(getField()) ? "是" : "否";
    }

    /** The check box comes first, so that a checked box posts true before the hidden false. */
    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        boolean checked = row != null && row.getBoolean(getField());
        html.print("<div><label for=\"%s\">%s</label> ", getField(), HtmlWriter.escape(getName()));
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"%s/>", getField(), getField(),
                checked ? " checked" : "");
        html.println("<input type=\"hidden\" name=\"%s\" value=\"false\"/></div>", getField());
    }
}
