// Part of the framework's replacement (stubs/): a line of a card (phone layout) with slots, each
// holding an item written for the chunk's current record. The slot ratio is styling, which this
// program does not write.
package cn.cerc.ui.ssr.block;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

import java.util.Map;
import java.util.TreeMap;

public class VuiBlock extends UIComponent {
    private final VuiChunk chunk;
    private final Map<Integer, ISupplierBlock> slots = new TreeMap<>();

    public VuiBlock(VuiChunk chunk) {
        super(chunk);
        this.chunk = chunk;
    }

    protected void slot(int index, ISupplierBlock item) {
        slots.put(index, item);
    }

    public void ratio(int... ratio) {
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div>");
        for (ISupplierBlock item : slots.values())
            item.output(html, chunk.dataSet().current());
        html.println("</div>");
    }
}
