// Stand-in for the framework's OptionField, written from this module's calls: a field chosen from
// a list, a select in a form and the chosen caption in a grid.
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

    public OptionField put(String key, String value) {
        items.put(key, value);
        return this;
    }

    @Override
    public String getText(DataRow row) {
        String value = row == null ? "" : row.getString(getField());
        return HtmlWriter.escape(items.getOrDefault(value, value));
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row) {
        String value = row == null ? "" : row.getString(getField());
        html.print("<div><label for=\"%s\">%s</label> ", getField(), HtmlWriter.escape(getName()));
        html.print("<select id=\"%s\" name=\"%s\">", getField(), getField());
        items.forEach((k, v) -> html.print("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(k),
                k.equals(value) ? " selected" : "", HtmlWriter.escape(v)));
        html.println("</select></div>");
    }
}
