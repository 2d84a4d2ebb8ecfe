// Stand-in for the framework's VuiBlock2101, written from this module's calls: a card line with
// its slots (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(VuiChunk chunk) {
        super(chunk);
    }

    public VuiBlock2101 slot0(ISupplierBlock item) {
        slot(0, item);
        return this;
    }

    public VuiBlock2101 slot1(ISupplierBlock item) {
        slot(1, item);
        return this;
    }
}
