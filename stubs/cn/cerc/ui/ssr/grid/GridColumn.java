// Part of the framework's replacement (stubs/): a column of a VuiGrid: its caption and the HTML of
// its cell for a record (a link when its "url" callback is set).
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class GridColumn {
    private final String title;
    private final Function<DataRow, String> text;
    private final Map<String, String> options = new LinkedHashMap<>();
    private Supplier<String> value;
    private boolean checkbox;
    private String field;
    private Supplier<String> url;
    private int display;

    public GridColumn(String title, Function<DataRow, String> text) {
        this.title = title;
        this.text = text;
    }

    /** A check box named after the field, whose value the supplier gives. */
    static GridColumn checkbox(String title, String field) {
        GridColumn column = new GridColumn(title, null);
        column.checkbox = true;
        column.field = field;
        return column;
    }

    public String title() {
        return title;
    }

    /** The "url" callback gives the link of the record being written. */
    public GridColumn onCallback(String name, Supplier<String> callback) {
        if ("url".equals(name))
            this.url = callback;
        return this;
    }

    /** How the column is shown by users' saved layouts, which this program does not keep. */
    public GridColumn display(int display) {
        this.display = display;
        return this;
    }

    public GridColumn value(Supplier<String> value) {
        this.value = value;
        return this;
    }

    /** Cells are written as text, and check boxes as inputs, either way. */
    public GridColumn readonly(boolean readonly) {
        return this;
    }

    public GridColumn toMap(Map<String, String> items) {
        options.putAll(items);
        return this;
    }

    public String text(DataRow row) {
        if (checkbox)
            return String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"%s/>", field,
                    HtmlWriter.escape(value == null ? "" : value.get()), row.getBoolean(field) ? " checked" : "");
        String result = text.apply(row);
        result = options.getOrDefault(result, result);
        if (url != null)
            result = String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()), result);
        return result;
    }
}
