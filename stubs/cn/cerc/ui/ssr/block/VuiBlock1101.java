// Stand-in for the framework's VuiBlock1101, written from this module's calls: one line of a phone
// card (VuiChunk), its slots (items) side by side.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(VuiChunk chunk) {
        super(chunk);
    }

    public VuiBlock1101 addBlock(ISupplierBlock block) {
        slot0(block);
        return this;
    }
}
