// Stand-in for the framework's VuiBlock2201, written from this module's calls: one row of a card
// (VuiChunk) with 2 slot(s) for blocks (items), side by side.
package cn.cerc.ui.ssr.block;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock2201 extends UIComponent {
    private final VuiChunk chunk;
    private int[] ratio = new int[0];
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

    @Override
    public void output(HtmlWriter html) {
        html.print("<div>");
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != null && (i >= ratio.length || ratio[i] > 0))
                slots[i].output(html, chunk.dataSet().current());
        html.println("</div>");
    }

    /** The widths of the slots; a slot of width 0 is not shown. */
    public VuiBlock2201 ratio(int... ratio) {
        this.ratio = ratio;
        return this;
    }
}
