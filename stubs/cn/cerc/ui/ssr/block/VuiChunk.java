// Stand-in for the framework's VuiChunk, written from this module's calls: the phone list of a
// data set, each record written as the rows of blocks added to it.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrBlock;

import java.util.ArrayList;
import java.util.List;

public class VuiChunk extends UIComponent {
    private DataSet dataSet = new DataSet();
    final List<ISupplierBlock[]> rows = new ArrayList<>();

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public VuiChunk strict(boolean strict) {
        return this;
    }

    public Style defaultStyle() {
        return new Style();
    }

    /** The blocks of a chunk: a record's values with their titles. */
    public static class Style extends SsrBlockStyleDefault {

    }

    @Override
    public void output(HtmlWriter html) {
        for (DataRow row : dataSet.records()) {
            html.println("<div class=\"chunk\">");
            for (ISupplierBlock[] slots : rows)
                for (ISupplierBlock block : slots)
                    if (block != null)
                        for (String field : block.fields())
                            html.println("<div>%s</div>", HtmlWriter.escape(row.getString(field)));
            html.println("</div>");
        }
    }
}
