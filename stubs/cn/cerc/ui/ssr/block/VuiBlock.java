// Part of the framework's replacement (stubs/): a line of a phone card (VuiChunk) with its slots,
// side by side, written for the card's current record.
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

    protected void slot(int index, ISupplierBlock block) {
        slots.put(index, block);
    }

    public VuiBlock slot0(ISupplierBlock block) {
        slot(0, block);
        return this;
    }

    public VuiBlock slot1(ISupplierBlock block) {
        slot(1, block);
        return this;
    }

    public VuiBlock slot2(ISupplierBlock block) {
        slot(2, block);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div>");
        for (ISupplierBlock block : slots.values())
            block.output(html, chunk.dataSet().current());
        html.println("</div>");
    }
}
