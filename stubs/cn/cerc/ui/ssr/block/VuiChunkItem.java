// Part of the framework's replacement (stubs/): one item of a phone card (VuiChunk): a caption and
// the text the form gives for the card's current record; toMap shows a value as the text given for
// it, toList shows a number as the label at that index, url makes the (mapped) text a link to the
// address built for the record being written, a yes/no item shows its trueText or falseText, and an
// operation link shows the caption given by text.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.ISupplierBlock;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class VuiChunkItem implements ISupplierBlock {
    private String title;
    private Function<DataRow, String> text;
    private final Map<String, String> options = new LinkedHashMap<>();
    private String trueText = "是";
    private String falseText = "否";
    private boolean showTitle = true;
    /** The caption of an operation link (getOpera); null for other items. */
    private String caption;
    private Supplier<String> url;
    private String target = "";

    public VuiChunkItem(String title, Function<DataRow, String> text) {
        this.title = title;
        this.text = text;
    }

    /** An operation link to the supplied url, shown with the caption given by text ("内容" until then). */
    static VuiChunkItem opera(Supplier<String> url) {
        VuiChunkItem[] item = new VuiChunkItem[1];
        item[0] = new VuiChunkItem("", row -> String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()),
                HtmlWriter.escape(item[0].caption)));
        item[0].caption = "内容";
        return item[0];
    }

    public VuiChunkItem toMap(String key, String value) {
        options.put(key, value);
        return this;
    }

    /** The caption of an operation link; for another item, its title. */
    public VuiChunkItem text(String caption) {
        if (this.caption != null)
            this.caption = caption;
        else
            this.title = caption;
        return this;
    }

    public VuiChunkItem hideTitle() {
        return hideTitle(true);
    }

    public VuiChunkItem hideTitle(boolean hide) {
        this.showTitle = !hide;
        return this;
    }

    public VuiChunkItem trueText(String trueText) {
        this.trueText = trueText;
        return this;
    }

    public VuiChunkItem falseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    /** The item as one row of a card: itself. */
    public VuiChunkItem row() {
        return this;
    }

    /** The text as a link to the supplied url (built for the record being written), opened in target when given. */
    public VuiChunkItem url(String target, Supplier<String> url) {
        this.target = target;
        this.url = url;
        return this;
    }

    /** The item links to the url, built for the record being written. */
    public VuiChunkItem url(Supplier<String> url) {
        return url("", url);
    }

    /** The number the item shows, as the label at that index of the list (an empty value is 0). */
    public VuiChunkItem toList(List<String> list) {
        Function<DataRow, String> old = this.text;
        this.text = row -> {
            String value = old.apply(row);
            int index;
            try {
                index = (int) Math.round(Double.parseDouble(value.isEmpty() ? "0" : value));
            } catch (NumberFormatException e) {
                return value;
            }
            return index >= 0 && index < list.size() ? HtmlWriter.escape(list.get(index)) : value;
        };
        return this;
    }

    public VuiChunkItem toList(String... captions) {
        return toList(Arrays.asList(captions));
    }

    String booleanText(DataRow row, String field) {
        return row.getBoolean(field) ? trueText : falseText;
    }

    @Override
    public List<String> fields() {
        return List.of();
    }

    @Override
    public void output(HtmlWriter html, DataRow row) {
        String value = text.apply(row);
        value = options.getOrDefault(value, value);
        if (url != null)
            value = String.format("<a href=\"%s\"%s>%s</a>", HtmlWriter.escape(url.get()),
                    target.isEmpty() ? "" : " target=\"" + HtmlWriter.escape(target) + "\"", value);
        html.print("<span>%s%s</span> ", !showTitle || title.isEmpty() ? "" : HtmlWriter.escape(title) + "：",
                value);
    }
}
