// Part of the framework's replacement (stubs/): one item of a phone card (VuiChunk): a caption and
// the text the form gives for the card's current record; toMap shows a value as the text given for
// it, toList a number as the caption of that index, and a yes/no item shows its trueText or falseText.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.ISupplierBlock;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class VuiChunkItem implements ISupplierBlock {
    private String title;
    private final Function<DataRow, String> text;
    private final Map<String, String> options = new LinkedHashMap<>();
    private String trueText = "是";
    private String falseText = "否";
    private boolean showTitle = true;
    private List<String> captions;
    private java.util.function.Supplier<String> url;
    private String target = "";

    public VuiChunkItem(String title, Function<DataRow, String> text) {
        this.title = title;
        this.text = text;
    }

    public VuiChunkItem toMap(String key, String value) {
        options.put(key, value);
        return this;
    }

    public VuiChunkItem text(String caption) {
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

    /** A number shown as the caption of that index. */
    public VuiChunkItem toList(String... captions) {
        this.captions = Arrays.asList(captions);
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

    /** A number shown as the caption of that index. */
    public VuiChunkItem toList(List<String> captions) {
        this.captions = new java.util.ArrayList<>(captions);
        return this;
    }

    /** Shows the text as a link to the url the supplier gives for the card's record (target: the window). */
    public VuiChunkItem url(String target, java.util.function.Supplier<String> url) {
        this.url = url;
        this.target = target;
        return this;
    }

    public VuiChunkItem url(java.util.function.Supplier<String> url) {
        return url("", url);
    }

    /** The item as one row of a card: itself. */
    public VuiChunkItem row() {
        return this;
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
        if (captions != null) {
            int index = (int) Math.round(Double.parseDouble(value.isEmpty() ? "0" : value));
            value = index >= 0 && index < captions.size() ? captions.get(index) : value;
        }
        String text = options.getOrDefault(value, value);
        if (url != null)
            text = String.format("<a href=\"%s\"%s>%s</a>", HtmlWriter.escape(url.get()),
                    target == null || target.isEmpty() ? "" : " target=\"" + HtmlWriter.escape(target) + "\"", text);
        html.print("<span>%s%s</span> ", !showTitle || title.isEmpty() ? "" : HtmlWriter.escape(title) + "：", text);
    }
}
