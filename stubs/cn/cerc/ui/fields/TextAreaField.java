// Stand-in for the framework's TextAreaField, written from this module's calls: a field of longer
// text, a text area in a form.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class TextAreaField extends AbstractField {

    public TextAreaField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        html.println("<div><label for=\"%s\">%s</label> <textarea id=\"%1$s\" name=\"%1$s\"%s>%s</textarea></div>",
                getField(), getName(), isReadonly() ? " readonly" : "",
                HtmlWriter.escape(row == null ? "" : row.getString(getField())));
    }
}
