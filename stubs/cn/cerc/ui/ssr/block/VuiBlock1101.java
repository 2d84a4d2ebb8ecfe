// Stand-in for the framework's VuiBlock1101, written from this module's calls: a card line with
// its slots (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(VuiChunk chunk) {
        super(chunk);
    }

    public VuiBlock1101 slot0(ISupplierBlock item) {
        slot(0, item);
        return this;
    }
}
