// Stand-in for the framework's VuiBlock3201, written from this module's calls: a line of a phone card
// with three slots (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(UIComponent owner) {
        super(owner);
    }

    public void slot2(SsrBlockStyleDefault.Item item) {
        slot(2, item);
    }
}
