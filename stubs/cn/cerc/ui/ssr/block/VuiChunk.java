// Stand-in for the framework's VuiChunk, written from this module's calls: the phone layout of a
// data set, one card per record made of its blocks.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

public class VuiChunk extends UIComponent {
    private DataSet dataSet;
    final List<VuiBlock> blocks = new ArrayList<>();

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** Strict checking is done by the product's script, which is not served. */
    public VuiChunk strict(boolean strict) {
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    @Override
    public void output(HtmlWriter html) {
        for (int i = 1; i <= dataSet.size(); i++) {
            dataSet.setRecNo(i);
            html.print("<div class=\"chunk\">");
            for (VuiBlock block : blocks)
                block.output(html, dataSet.current());
            html.println("</div>");
        }
    }
}
