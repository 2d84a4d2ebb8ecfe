// Stand-in for the framework's VuiBlock2201, written from this module's calls: a row of a phone
// card (see VuiBlock).
package cn.cerc.ui.ssr.block;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(VuiChunk owner) {
        super(owner);
    }
}
