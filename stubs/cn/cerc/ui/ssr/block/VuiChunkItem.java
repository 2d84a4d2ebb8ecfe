// Part of the framework's replacement (stubs/): one item of a phone card (VuiChunk): a caption and
// the text the form gives for the card's current record; toMap shows a value as the text given for
// it, and a yes/no item shows its trueText or falseText.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.ISupplierBlock;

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
        this.title = "";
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

    String booleanText(DataRow row, String field) {
        return row.getBoolean(field) ? trueText : falseText;
    }

    @Override
    public List<String> fields() {
        return List.of();
    }

    /** The item's text for the record (HTML). */
    protected String getText(DataRow row) {
        return text.apply(row);
    }

    @Override
    public void output(HtmlWriter html, DataRow row) {
        String value = getText(row);
        html.print("<span>%s%s</span> ", title.isEmpty() ? "" : HtmlWriter.escape(title) + "：",
                options.getOrDefault(value, value));
    }
}
