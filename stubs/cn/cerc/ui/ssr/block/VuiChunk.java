// Stand-in for the framework's VuiChunk, written from this module's calls: the phone list of a
// data set, each record shown as a card made of the lines of blocks (VuiBlock) added to the chunk.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiChunk extends UIComponent {
    private DataSet dataSet = new DataSet();

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** Strict chunks are checked by the product's script, which is not served. */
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
            html.println("<div class=\"chunk\">");
            super.output(html);
            html.println("</div>");
        }
    }
}
