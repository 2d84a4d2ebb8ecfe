// Stand-in for the framework's VuiBlock3201, written from this module's calls: a card line with
// its slots (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(VuiChunk chunk) {
        super(chunk);
    }

    public VuiBlock3201 slot0(ISupplierBlock item) {
        slot(0, item);
        return this;
    }

    public VuiBlock3201 slot1(ISupplierBlock item) {
        slot(1, item);
        return this;
    }

    public VuiBlock3201 slot2(ISupplierBlock item) {
        slot(2, item);
        return this;
    }
}
