// Stand-in for the framework's VuiBlock2201, written from this module's calls: one row of a card
// (VuiChunk) with 2 slots for blocks (items), side by side.
package cn.cerc.ui.ssr.block;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock2201 extends UIComponent {
    private final VuiChunk chunk;
    private final ISupplierBlock[] slots = new ISupplierBlock[2];

    public VuiBlock2201(VuiChunk chunk) {
        super(chunk);
        this.chunk = chunk;
    }

    public VuiBlock2201 slot0(ISupplierBlock block) {
        slots[0] = block;
        return this;
    }

    public VuiBlock2201 slot1(ISupplierBlock block) {
        slots[1] = block;
        return this;
    }

    /** The widths of the slots belong to the product's styles, which are not served. */
    public VuiBlock2201 ratio(int slot0, int slot1) {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div>");
        for (ISupplierBlock block : slots)
            if (block != null)
                block.output(html, chunk.dataSet().current());
        html.println("</div>");
    }
}
