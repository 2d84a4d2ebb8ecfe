// Stand-in for the framework's VuiBlock1201, written from this module's calls: one row of a card
// (VuiChunk) with 1 slot(s) for blocks (items), side by side.
package cn.cerc.ui.ssr.block;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock1201 extends UIComponent {
    private final VuiChunk chunk;
    private final ISupplierBlock[] slots = new ISupplierBlock[1];

    public VuiBlock1201(VuiChunk chunk) {
        super(chunk);
        this.chunk = chunk;
    }

    public VuiBlock1201 slot0(ISupplierBlock block) {
        slots[0] = block;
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
