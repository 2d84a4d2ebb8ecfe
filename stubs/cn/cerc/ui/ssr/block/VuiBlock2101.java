// Stand-in for the framework's VuiBlock2101, written from this module's calls: a card row of 2 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(VuiChunk chunk) {
        super(chunk, 2);
    }

    public VuiBlock2101 slot0(ISupplierBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock2101 slot1(ISupplierBlock block) {
        setSlot(1, block);
        return this;
    }
}
