// Stand-in for the framework's VuiBlock2101, written from this module's calls: one line of a phone
// card (VuiChunk) with 2 slots for items (and a third when given), side by side.
package cn.cerc.ui.ssr.block;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(VuiChunk chunk) {
        super(chunk);
    }
}
