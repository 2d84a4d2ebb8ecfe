// Part of the framework's replacement (stubs/): a row of a phone card (VuiChunk) with up to three
// slots; the VuiBlockNNNN classes name its layouts.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock extends UIComponent {
    private final ISupplierBlock[] slots = new ISupplierBlock[3];

    public VuiBlock(VuiChunk owner) {
        super(owner);
    }

    public VuiBlock slot0(ISupplierBlock block) {
        slots[0] = block;
        return this;
    }

    public VuiBlock slot1(ISupplierBlock block) {
        slots[1] = block;
        return this;
    }

    public VuiBlock slot2(ISupplierBlock block) {
        slots[2] = block;
        return this;
    }

    /** Relative widths of the slots; the plain page lays them out in one line. */
    public VuiBlock ratio(int... ratio) {
        return this;
    }

    public void outputRow(HtmlWriter html, DataRow row) {
        html.print("<div>");
        for (ISupplierBlock slot : slots)
            if (slot != null)
                slot.output(html, row);
        html.println("</div>");
    }

    @Override
    public void output(HtmlWriter html) {
    }
}
