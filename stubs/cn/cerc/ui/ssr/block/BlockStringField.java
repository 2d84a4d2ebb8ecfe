// Stand-in for the framework's BlockStringField, written from this module's calls: one item of a
// card block (phone layout): a caption (which title() replaces) and the text of a field of the
// current record, or the text a supplier gives, as a link when a url supplier is set; toMap shows a
// value as the text given for it, toList shows a number as the label at that index.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.ISupplierBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class BlockStringField implements ISupplierBlock {
    private String title;
    private final String field;
    private Supplier<String> text;
    private Supplier<String> url;
    private String target;
    private boolean hideTitle;
    private final java.util.Map<String, String> options = new java.util.LinkedHashMap<>();
    private List<String> labels;

    public BlockStringField(String title, String field) {
        this.title = title;
        this.field = field;
    }

    /** The html of the item comes from the supplier. */
    public BlockStringField text(Supplier<String> text) {
        this.text = text;
        return this;
    }

    public BlockStringField url(Supplier<String> url) {
        this.url = url;
        return this;
    }

    public BlockStringField url(String target, Supplier<String> url) {
        this.target = target;
        this.url = url;
        return this;
    }

    /** Replaces the caption. */
    public BlockStringField title(String title) {
        this.title = title;
        return this;
    }

    public BlockStringField hideTitle() {
        return hideTitle(true);
    }

    public BlockStringField hideTitle(boolean hide) {
        this.hideTitle = hide;
        return this;
    }

    /** Shows a number as the label at that index of the list (an empty value is 0). */
    public BlockStringField toList(List<String> labels) {
        this.labels = labels;
        return this;
    }

    public BlockStringField toList(String... labels) {
        return toList(java.util.Arrays.asList(labels));
    }

    /** Shows the value key as the text value. */
    public BlockStringField toMap(String key, String value) {
        options.put(key, value);
        return this;
    }

    /** Shown on a row of its own. */
    public BlockStringField row() {
        return this;
    }

    protected String valueText(DataRow row) {
        return HtmlWriter.escape(row == null || field == null ? "" : row.getString(field));
    }

    @Override
    public List<String> fields() {
        List<String> items = new ArrayList<>();
        if (field != null)
            items.add(field);
        return items;
    }

    @Override
    public void output(HtmlWriter html, DataRow row) {
        String value = text != null ? text.get() : valueText(row);
        value = options.getOrDefault(value, value);
        if (labels != null)
            value = label(value);
        html.print("<span>");
        if (!hideTitle && title != null && !title.isEmpty())
            html.print("%s：", HtmlWriter.escape(title));
        if (url != null)
            html.print("<a href=\"%s\"%s>%s</a>", HtmlWriter.escape(url.get()),
                    target != null ? " target=\"" + target + "\"" : "", value);
        else
            html.print(value);
        html.print("</span> ");
    }

    private String label(String value) {
        try {
            int index = (int) Math.round(Double.parseDouble(value.isEmpty() ? "0" : value));
            return index >= 0 && index < labels.size() ? HtmlWriter.escape(labels.get(index)) : value;
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** The text of the item (of a link, when a url is set). */
    public BlockStringField text(String value) {
        return text(() -> cn.cerc.mis.core.HtmlWriter.escape(value));
    }
}
