// Stand-in for the framework's VuiBlock3201, written from this module's calls: a card row of 3 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(VuiChunk chunk) {
        super(chunk, 3);
    }

    public VuiBlock3201 slot0(ISupplierBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock3201 slot1(ISupplierBlock block) {
        setSlot(1, block);
        return this;
    }

    public VuiBlock3201 slot2(ISupplierBlock block) {
        setSlot(2, block);
        return this;
    }
}
