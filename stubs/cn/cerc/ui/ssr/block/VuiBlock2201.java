// Stand-in for the framework's VuiBlock2201, written from this module's calls: one line of a phone
// card (VuiChunk) with 2 slots for items, side by side (slots in VuiBlock).
package cn.cerc.ui.ssr.block;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(VuiChunk chunk) {
        super(chunk);
    }
}
