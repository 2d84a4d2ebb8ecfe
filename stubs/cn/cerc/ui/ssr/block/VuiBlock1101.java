// Stand-in for the framework's VuiBlock1101, written from this module's calls: one row of a card
// (VuiChunk) with 1 slot for a block (item).
package cn.cerc.ui.ssr.block;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock1101 extends UIComponent {
    private final VuiChunk chunk;
    private ISupplierBlock slot0;

    public VuiBlock1101(VuiChunk chunk) {
        super(chunk);
        this.chunk = chunk;
    }

    public VuiBlock1101 slot0(ISupplierBlock block) {
        this.slot0 = block;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div>");
        if (slot0 != null)
            slot0.output(html, chunk.dataSet().current());
        html.println("</div>");
    }
}
