// Stand-in for the framework's VuiGrid, written from this module's calls: a table of the records of
// a data set, one column per block.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

public class VuiGrid extends UIComponent {
    private DataSet dataSet = new DataSet();
    private final List<GridColumn> columns = new ArrayList<>();

    public VuiGrid(UIComponent owner) {
        super(owner);
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** Grid layouts saved by users are not kept by this program. */
    public VuiGrid templateId(String templateId) {
        return this;
    }

    /** Grid layouts saved by users are not kept by this program. */
    public VuiGrid loadConfig(IHandle handle) {
        return this;
    }

    public SsrGridStyleDefault defaultStyle() {
        return new SsrGridStyleDefault();
    }

    public GridColumn addBlock(GridColumn column) {
        columns.add(column);
        return column;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<table border=\"1\"%s>", attrs());
        html.print("<tr>");
        for (GridColumn column : columns)
            html.print("<th>%s</th>", HtmlWriter.escape(column.title()));
        html.println("</tr>");
        for (int i = 1; i <= dataSet.size(); i++) {
            dataSet.setRecNo(i);
            html.print("<tr>");
            for (GridColumn column : columns)
                html.print("<td>%s</td>", column.text(dataSet.current()));
            html.println("</tr>");
        }
        html.println("</table>");
    }
}
