// Part of the framework's replacement (stubs/): a row of a VuiChunk card with a fixed number of
// slots; the VuiBlockNNNN classes name the layouts.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public abstract class VuiBlock {
    private final ISupplierBlock[] slots;

    protected VuiBlock(VuiChunk chunk, int size) {
        this.slots = new ISupplierBlock[size];
        chunk.addBlock(this);
    }

    protected void setSlot(int index, ISupplierBlock block) {
        slots[index] = block;
    }

    void output(HtmlWriter html, DataRow row) {
        html.print("<div class=\"block\">");
        for (ISupplierBlock slot : slots)
            if (slot != null)
                slot.output(html, row);
        html.println("</div>");
    }
}
