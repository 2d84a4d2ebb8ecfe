// Stand-in for the framework's VuiBlock2101, written from this module's calls: a line of a phone
// chunk with 2 slot(s) (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(UIComponent owner) {
        super(owner);
    }

    public VuiBlock2101 slot0(SsrBlockStyleDefault.Item item) {
        slot(0, item);
        return this;
    }

    public VuiBlock2101 slot1(SsrBlockStyleDefault.Item item) {
        slot(1, item);
        return this;
    }
}
