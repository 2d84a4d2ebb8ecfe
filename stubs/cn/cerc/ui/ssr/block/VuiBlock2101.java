// Stand-in for the framework's VuiBlock2101, written from this module's calls: a row of a phone
// card (see VuiBlock).
package cn.cerc.ui.ssr.block;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(VuiChunk owner) {
        super(owner);
    }
}
