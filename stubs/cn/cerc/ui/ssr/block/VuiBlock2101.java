// Stand-in for the framework's VuiBlock2101, written from this module's calls: a line of a phone card
// (see VuiBlock).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(UIComponent owner) {
        super(owner);
    }
}
