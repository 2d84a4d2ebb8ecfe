// Stand-in for the framework's VuiBlock3201, written from this module's calls: one line of a phone card
// (VuiChunk) with 3 slot(s) for items, side by side.
package cn.cerc.ui.ssr.block;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(VuiChunk chunk) {
        super(chunk);
    }
}
