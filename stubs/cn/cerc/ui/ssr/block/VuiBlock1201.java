// Stand-in for the framework's VuiBlock1201, written from this module's calls: one line of a phone card
// (VuiChunk) with 1 slot(s) for items, side by side.
package cn.cerc.ui.ssr.block;

public class VuiBlock1201 extends VuiBlock {

    public VuiBlock1201(VuiChunk chunk) {
        super(chunk);
    }
}
