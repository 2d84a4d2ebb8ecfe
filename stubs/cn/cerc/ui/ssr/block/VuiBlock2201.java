// Stand-in for the framework's VuiBlock2201, written from this module's calls: one row of a chunk with
// 2 slot(s) for blocks.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock2201 {
    private final ISupplierBlock[] slots = new ISupplierBlock[2];

    public VuiBlock2201(VuiChunk chunk) {
        chunk.rows.add(slots);
    }

    public VuiBlock2201 slot0(ISupplierBlock block) {
        slots[0] = block;
        return this;
    }

    public VuiBlock2201 slot1(ISupplierBlock block) {
        slots[1] = block;
        return this;
    }

    /** The widths of the slots, laid out by the product's styles, which are not served. */
    public VuiBlock2201 ratio(int... ratio) {
        return this;
    }
}
