// Part of the framework's replacement (stubs/): one item of a phone card (VuiChunk): a caption and
// the text the form gives for the card's current record.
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

    public VuiChunkItem row() {
        return this;
    }

    @Override
    public List<String> fields() {
        return List.of();
    }

    @Override
    public void output(HtmlWriter html, DataRow row) {
        String value = text.apply(row);
        html.print("<span>%s%s</span> ", title.isEmpty() ? "" : HtmlWriter.escape(title) + "：",
                options.getOrDefault(value, value));
    }
}
