// Stand-in for the framework's VuiBlock2201, written from this module's calls: a line of a phone card
// (VuiChunk) with 2 slots, side by side.
package cn.cerc.ui.ssr.block;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(VuiChunk chunk) {
        super(chunk);
    }
}
