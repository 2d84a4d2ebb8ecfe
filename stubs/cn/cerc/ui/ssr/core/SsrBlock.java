// Stand-in for the framework's SsrBlock, written from this module's calls: one input block of a
// search form: a caption, its fields, and the choices of a select.
package cn.cerc.ui.ssr.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SsrBlock implements ISupplierBlock {
    private final String title;
    private final List<String> fields = new ArrayList<>();
    private final Map<String, String> options = new LinkedHashMap<>();
    private String type = "text";
    private String placeholder;
    private boolean readonly;
    private boolean required;
    private int display;

    public SsrBlock(String title, String type, String... fields) {
        this.title = title;
        this.type = type;
        this.fields.addAll(Arrays.asList(fields));
    }

    @Override
    public List<String> fields() {
        return fields;
    }

    public String title() {
        return title;
    }

    public SsrBlock display(int display) {
        this.display = display;
        return this;
    }

    public int display() {
        return display;
    }

    public SsrBlock toMap(String key, String value) {
        options.put(key, value);
        return this;
    }

    public SsrBlock toMap(Map<String, String> items) {
        options.putAll(items);
        return this;
    }

    public SsrBlock placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public SsrBlock readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public SsrBlock required(boolean required) {
        this.required = required;
        return this;
    }

    @Override
    public void output(HtmlWriter html, DataRow row) {
        html.print("<div><label>%s</label> ", HtmlWriter.escape(title));
        for (String field : fields) {
            String value = row.getString(field);
            if (!options.isEmpty()) {
                html.print("<select name=\"%s\">", field);
                options.forEach((k, v) -> html.print("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(k),
                        k.equals(value) ? " selected" : "", HtmlWriter.escape(v)));
                html.print("</select>");
            } else if ("checkbox".equals(type)) {
                // the box first: a ticked box is read as true, an unticked one as the hidden false
                html.print("<input type=\"checkbox\" name=\"%s\" value=\"true\"%s/>", field,
                        row.getBoolean(field) ? " checked" : "");
                html.print("<input type=\"hidden\" name=\"%s\" value=\"false\"/>", field);
            } else {
                html.print("<input type=\"%s\" name=\"%s\" value=\"%s\"", type, field, HtmlWriter.escape(value));
                if (placeholder != null)
                    html.print(" placeholder=\"%s\"", HtmlWriter.escape(placeholder));
                if (readonly)
                    html.print(" readonly");
                if (required)
                    html.print(" required");
                html.print("/>");
            }
        }
        html.println("</div>");
    }

    /** Keeps the block always shown on the form (the product's layouts are not kept here). */
    public SsrBlock fixed(Object form) {
        return this;
    }

    /** An input option such as pattern or required. */
    public SsrBlock option(String key, String value) {
        if ("required".equals(key))
            required = Boolean.parseBoolean(value);
        return this;
    }

    /** The block as one row of a chunk: itself. */
    public SsrBlock row() {
        return this;
    }

    /** A link on the block's value: opened by the product's script, which is not served. */
    public SsrBlock url(java.util.function.Supplier<String> url) {
        return this;
    }

    public SsrBlock url(String target, java.util.function.Supplier<String> url) {
        return this;
    }

    /** The values of a chunk's list, shown as text. */
    public SsrBlock toList(List<String> list) {
        return this;
    }

    public SsrBlock hideTitle() {
        return this;
    }

    /** The text of a link block. */
    public SsrBlock text(String text) {
        return this;
    }

    public SsrBlock hideTitle(boolean hideTitle) {
        return this;
    }

    /** The choices of the select (added by toMap). */
    public Map<String, String> options() {
        return options;
    }
}
