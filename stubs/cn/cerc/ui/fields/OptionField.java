// Stand-in for the framework's OptionField, written from this module's calls: a select of the
// field's choices (value, caption).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public OptionField put(String value, String caption) {
        items.put(value, caption);
        return this;
    }

    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        String current = row == null ? "" : row.getString(getField());
        html.print("<div><label for=\"%s\">%s</label> <select id=\"%s\" name=\"%s\">", getField(),
                HtmlWriter.escape(getName()), getField(), getField());
        items.forEach((k, v) -> html.print("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(k),
                k.equals(current) ? " selected" : "", HtmlWriter.escape(v)));
        html.println("</select></div>");
    }
}
