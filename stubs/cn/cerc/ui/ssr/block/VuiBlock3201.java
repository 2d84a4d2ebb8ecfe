// Stand-in for the framework's VuiBlock3201, written from this module's calls: a row of a phone
// card (see VuiBlock).
package cn.cerc.ui.ssr.block;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(VuiChunk owner) {
        super(owner);
    }
}
