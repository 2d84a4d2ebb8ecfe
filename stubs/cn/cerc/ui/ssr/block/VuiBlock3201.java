// Stand-in for the framework's VuiBlock3201, written from this module's calls: a line of a phone
// chunk with 3 slot(s) (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(UIComponent owner) {
        super(owner);
    }

    public VuiBlock3201 slot0(SsrBlockStyleDefault.Item item) {
        slot(0, item);
        return this;
    }

    public VuiBlock3201 slot1(SsrBlockStyleDefault.Item item) {
        slot(1, item);
        return this;
    }

    public VuiBlock3201 slot2(SsrBlockStyleDefault.Item item) {
        slot(2, item);
        return this;
    }
}
