// Stand-in for the framework's SsrGridStyleDefault, written from this module's calls: makes the
// columns of a VuiGrid: the row number, a text or number field, a check box, an operation link.
package cn.cerc.ui.ssr.grid;

import cn.cerc.mis.core.HtmlWriter;

public class SsrGridStyleDefault {

    public GridColumn getIt() {
        return new GridColumn("序", row -> String.valueOf(row.dataSet().records().indexOf(row) + 1));
    }

    public GridColumn getString(String title, String field, int width) {
        return new GridColumn(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    public GridColumn getBoolean(String title, String field, int width) {
        return GridColumn.checkbox(title, field);
    }

    public GridColumn getNumber(String title, String field, int width) {
        return new GridColumn(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    /** An operation column: a link "内容", to the url its "url" callback gives for the record. */
    public GridColumn getOpera(int width) {
        return new GridColumn("操作", row -> "内容");
    }
}
