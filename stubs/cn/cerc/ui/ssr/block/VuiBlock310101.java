// Stand-in for the framework's VuiBlock310101, written from this module's calls: one row of a chunk with
// 3 slot(s) for blocks.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock310101 {
    private final ISupplierBlock[] slots = new ISupplierBlock[3];

    public VuiBlock310101(VuiChunk chunk) {
        chunk.rows.add(slots);
    }

    public VuiBlock310101 slot0(ISupplierBlock block) {
        slots[0] = block;
        return this;
    }

    public VuiBlock310101 slot1(ISupplierBlock block) {
        slots[1] = block;
        return this;
    }

    public VuiBlock310101 slot2(ISupplierBlock block) {
        slots[2] = block;
        return this;
    }
}
