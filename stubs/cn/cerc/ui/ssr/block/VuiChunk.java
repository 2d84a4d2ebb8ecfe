// Stand-in for the framework's VuiChunk, written from this module's calls: the phone list of a
// DataSet, one card per record, each card made of the chunk's blocks. While a card is written the
// DataSet's current record is that card's record, so the slots' suppliers read it.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

public class VuiChunk extends UIComponent {
    private final List<VuiBlock> blocks = new ArrayList<>();
    private DataSet dataSet = new DataSet();
    private boolean strict = true;

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public VuiChunk strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    void addBlock(VuiBlock block) {
        blocks.add(block);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"chunk\"%s>", attrs());
        for (int i = 1; i <= dataSet.size(); i++) {
            dataSet.setRecNo(i);
            html.println("<div class=\"card\">");
            for (VuiBlock block : blocks)
                block.output(html, dataSet.current());
            html.println("</div>");
        }
        html.println("</div>");
    }
}
