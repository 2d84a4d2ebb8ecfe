// Stand-in for the framework's VuiBlock2101, written from this module's calls: one row of a card
// (VuiChunk) with 2 slots for blocks (items), side by side.
package cn.cerc.ui.ssr.block;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock2101 extends UIComponent {
    private final VuiChunk chunk;
    private ISupplierBlock slot0;
    private ISupplierBlock slot1;

    public VuiBlock2101(VuiChunk chunk) {
        super(chunk);
        this.chunk = chunk;
    }

    public VuiBlock2101 slot0(ISupplierBlock block) {
        this.slot0 = block;
        return this;
    }

    public VuiBlock2101 slot1(ISupplierBlock block) {
        this.slot1 = block;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div>");
        for (ISupplierBlock block : new ISupplierBlock[]{slot0, slot1})
            if (block != null)
                block.output(html, chunk.dataSet().current());
        html.println("</div>");
    }

    /** The widths of the slots belong to the product's styles, which are not served. */
    public VuiBlock2101 ratio(int slot0, int slot1) {
        return this;
    }
}
