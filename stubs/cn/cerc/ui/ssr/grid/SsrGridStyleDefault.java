// Stand-in for the framework's SsrGridStyleDefault, written from this module's calls: makes the
// columns of a grid (VuiGrid): the row number, a text or number field, an operation link.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

import java.util.function.Function;
import java.util.function.Supplier;

public class SsrGridStyleDefault {

    /** One column of a grid: its caption and the text of each record, a link when it has a url. */
    public static class GridColumn {
        private final String title;
        private final Function<DataRow, String> text;
        private Supplier<String> url;
        private int display;

        public GridColumn(String title, Function<DataRow, String> text) {
            this.title = title;
            this.text = text;
        }

        public String title() {
            return title;
        }

        /** The "url" callback gives the link of the record being written. */
        public GridColumn onCallback(String name, Supplier<String> callback) {
            if ("url".equals(name))
                this.url = callback;
            return this;
        }

        /** How the column is shown by users' saved layouts, which this program does not keep. */
        public GridColumn display(int display) {
            this.display = display;
            return this;
        }

        public void output(HtmlWriter html, DataRow row) {
            String value = text.apply(row);
            if (url != null)
                value = String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()), value);
            html.print("<td>%s</td>", value);
        }
    }

    public GridColumn getIt() {
        return new GridColumn("序", row -> String.valueOf(row.dataSet().records().indexOf(row) + 1));
    }

    public GridColumn getString(String title, String field, int width) {
        return new GridColumn(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    public GridColumn getNumber(String title, String field, int width) {
        return new GridColumn(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    public GridColumn getOpera(int width) {
        return new GridColumn("操作", row -> "内容");
    }
}
