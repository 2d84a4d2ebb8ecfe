// Stand-in for the framework's VuiBlock1101, written from this module's calls: a line of a phone
// chunk with 1 slot(s) (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(UIComponent owner) {
        super(owner);
    }

    public VuiBlock1101 slot0(SsrBlockStyleDefault.Item item) {
        slot(0, item);
        return this;
    }
}
