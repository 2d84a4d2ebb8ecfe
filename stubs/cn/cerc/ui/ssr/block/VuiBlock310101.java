// Stand-in for the framework's VuiBlock310101, written from this module's calls: a line of a phone card
// with three slots (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(UIComponent owner) {
        super(owner);
    }

    public void slot2(SsrBlockStyleDefault.Item item) {
        slot(2, item);
    }
}
