// Stand-in for the framework's VuiBlock1101, written from this module's calls: one row of a chunk with
// 1 slot(s) for blocks.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock1101 {
    private final ISupplierBlock[] slots = new ISupplierBlock[1];

    public VuiBlock1101(VuiChunk chunk) {
        chunk.rows.add(slots);
    }

    public VuiBlock1101 slot0(ISupplierBlock block) {
        slots[0] = block;
        return this;
    }

    /** The widths of the slots; plain chunks write the slots one after another. */
    public VuiBlock1101 ratio(int... ratio) {
        return this;
    }

    public VuiBlock1101 addBlock(ISupplierBlock block) {
        return slot0(block);
    }
}
