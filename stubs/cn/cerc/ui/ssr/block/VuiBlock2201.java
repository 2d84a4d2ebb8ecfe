// Stand-in for the framework's VuiBlock2201, written from this module's calls: a line of a phone
// chunk with 2 slot(s) (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(UIComponent owner) {
        super(owner);
    }

    public VuiBlock2201 slot0(SsrBlockStyleDefault.Item item) {
        slot(0, item);
        return this;
    }

    public VuiBlock2201 slot1(SsrBlockStyleDefault.Item item) {
        slot(1, item);
        return this;
    }

    /** The widths of the slots; the phone's style sheet (not served) lays them out. */
    public VuiBlock2201 ratio(int left, int right) {
        return this;
    }
}
