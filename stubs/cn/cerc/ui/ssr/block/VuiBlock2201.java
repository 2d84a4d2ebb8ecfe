// Stand-in for the framework's VuiBlock2201, written from this module's calls: a card row of 2 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(VuiChunk chunk) {
        super(chunk, 2);
    }

    public VuiBlock2201 slot0(ISupplierBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock2201 slot1(ISupplierBlock block) {
        setSlot(1, block);
        return this;
    }
}
