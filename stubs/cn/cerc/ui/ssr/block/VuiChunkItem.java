// Part of the framework's replacement (stubs/): one item of a phone card (VuiChunk): a caption and
// the text the form gives for the card's current record; toMap shows a value as the text given for
// it, toList a number as the caption of that index, and a yes/no item shows its trueText or falseText;
// with url the text links to the address built for the record being written (in the target window
// given).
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
    private final Function<DataRow, String> text;
    private final Map<String, String> options = new LinkedHashMap<>();
    private String trueText = "是";
    private String falseText = "否";
    private boolean showTitle = true;
    private List<String> captions;
    private Supplier<String> url;
    private String target;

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

    public VuiChunkItem toList(List<String> captions) {
        this.captions = List.copyOf(captions);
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

    /** The item links to the url, built for the record being written. */
    public VuiChunkItem url(Supplier<String> url) {
        this.url = url;
        return this;
    }

    /** The item links to the url, opened in the target window (e.g. _blank). */
    public VuiChunkItem url(String target, Supplier<String> url) {
        this.target = target;
        return url(url);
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
        value = options.getOrDefault(value, value);
        if (url != null)
            value = String.format("<a href=\"%s\"%s>%s</a>", HtmlWriter.escape(url.get()),
                    target == null ? "" : String.format(" target=\"%s\"", HtmlWriter.escape(target)), value);
        html.print("<span>%s%s</span> ", !showTitle || title.isEmpty() ? "" : HtmlWriter.escape(title) + "：",
                value);
    }
}
