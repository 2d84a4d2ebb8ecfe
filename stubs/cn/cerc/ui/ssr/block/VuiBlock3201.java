// Stand-in for the framework's VuiBlock3201, written from this module's calls: one row of a card
// (VuiChunk) with 3 slots for blocks (items), side by side.
package cn.cerc.ui.ssr.block;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock3201 extends UIComponent {
    private final VuiChunk chunk;
    private final ISupplierBlock[] slots = new ISupplierBlock[3];

    public VuiBlock3201(VuiChunk chunk) {
        super(chunk);
        this.chunk = chunk;
    }

    public VuiBlock3201 slot0(ISupplierBlock block) {
        slots[0] = block;
        return this;
    }

    public VuiBlock3201 slot1(ISupplierBlock block) {
        slots[1] = block;
        return this;
    }

    public VuiBlock3201 slot2(ISupplierBlock block) {
        slots[2] = block;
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
