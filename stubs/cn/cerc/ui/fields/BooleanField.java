// Stand-in for the framework's BooleanField, written from this module's calls: a yes/no field of a
// record (see AbstractField); as a grid column it shows one text for true and another for false.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    @Override
    public String getText(DataRow row) {
        return row == null ? "" : HtmlWriter.escape(row.getBoolean(getField()) ? trueText : falseText);
    }

    /** A checked box posts true, an unchecked one nothing; read-only, it is disabled and posts nothing. */
    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        boolean checked = row != null && row.getBoolean(getField());
        html.print("<div><label for=\"%s\">%s</label> ", getField(), getName());
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"%s%s/>", getField(), getField(),
                checked ? " checked" : "", isReadonly() ? " disabled" : "");
        html.println("</div>");
    }
}
