// Stand-in for the framework's VuiBlock1101, written from this module's calls: a row of a phone
// card (see VuiBlock).
package cn.cerc.ui.ssr.block;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(VuiChunk owner) {
        super(owner);
    }
}
