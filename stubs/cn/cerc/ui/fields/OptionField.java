// Stand-in for the framework's OptionField, written from this module's calls: a field whose value
// is one of some codes, each shown by its text (a select in a form).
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

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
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
        html.print("<div><label for=\"%s\">%s</label> <select id=\"%s\" name=\"%s\"%s>", getField(),
                getName(), getField(), getField(), isReadonly() ? " disabled" : "");
        items.forEach((k, v) -> html.print("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(k),
                k.equals(value) ? " selected" : "", HtmlWriter.escape(v)));
        html.println("</select></div>");
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }
}
