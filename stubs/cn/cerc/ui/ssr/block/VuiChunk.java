// Stand-in for the framework's VuiChunk, written from this module's calls: the records of a
// DataSet written as cards (phone layout), each card made of the chunk's blocks.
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
        return new SsrBlockStyleDefault(this);
    }

    @Override
    public void output(HtmlWriter html) {
        int saved = dataSet.recNo();
        for (int i = 1; i <= dataSet.size(); i++) {
            dataSet.setRecNo(i);
            html.println("<div class=\"chunk\">");
            super.output(html);
            html.println("</div>");
        }
        dataSet.setRecNo(saved);
    }
}
