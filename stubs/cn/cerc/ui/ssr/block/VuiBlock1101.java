// Stand-in for the framework's VuiBlock1101, written from this module's calls: a card row of 1 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(VuiChunk chunk) {
        super(chunk, 1);
    }

    public VuiBlock1101 slot0(ISupplierBlock block) {
        setSlot(0, block);
        return this;
    }
}
