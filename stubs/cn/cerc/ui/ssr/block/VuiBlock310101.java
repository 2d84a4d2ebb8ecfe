// Stand-in for the framework's VuiBlock310101, written from this module's calls: a card line with
// its slots (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(VuiChunk chunk) {
        super(chunk);
    }

    public VuiBlock310101 slot0(ISupplierBlock item) {
        slot(0, item);
        return this;
    }

    public VuiBlock310101 slot1(ISupplierBlock item) {
        slot(1, item);
        return this;
    }

    public VuiBlock310101 slot2(ISupplierBlock item) {
        slot(2, item);
        return this;
    }
}
