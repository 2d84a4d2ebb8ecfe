// Stand-in for the framework's TextAreaField, written from this module's calls: a field typed as
// several lines of text.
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
        String text = row == null ? "" : row.getString(getField());
        html.println("<div><label for=\"%s\">%s</label> <textarea id=\"%s\" name=\"%s\"%s>%s</textarea></div>", getField(),
                HtmlWriter.escape(getName()), getField(), getField(), isReadonly() ? " readonly" : "",
                HtmlWriter.escape(text));
    }
}
