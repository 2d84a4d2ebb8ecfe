// Stand-in for the framework's VuiBlock1201, written from this module's calls: a row of a phone
// card (see VuiBlock).
package cn.cerc.ui.ssr.block;

public class VuiBlock1201 extends VuiBlock {

    public VuiBlock1201(VuiChunk owner) {
        super(owner);
    }
}
