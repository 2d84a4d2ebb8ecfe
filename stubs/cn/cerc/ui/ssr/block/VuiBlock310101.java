// Stand-in for the framework's VuiBlock310101, written from this module's calls: one line of a phone card
// (VuiChunk) with 3 slot(s) for items, side by side.
package cn.cerc.ui.ssr.block;

public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(VuiChunk chunk) {
        super(chunk);
    }
}
