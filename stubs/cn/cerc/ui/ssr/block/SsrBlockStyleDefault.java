// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: the items of
// a card (VuiChunk) on a phone: the row number, a caption with a field's text, a yes/no text.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.ISupplierBlock;

import java.util.List;
import java.util.function.Function;

public class SsrBlockStyleDefault {

    /** One item of a card: a caption and the text of the record. */
    public static class RowItem implements ISupplierBlock {
        private final String title;
        private final Function<DataRow, String> text;
        private boolean showTitle = true;
        private String trueText = "是";
        private String falseText = "否";

        public RowItem(String title, Function<DataRow, String> text) {
            this.title = title;
            this.text = text;
        }

        public RowItem hideTitle() {
            showTitle = false;
            return this;
        }

        public RowItem trueText(String trueText) {
            this.trueText = trueText;
            return this;
        }

        public RowItem falseText(String falseText) {
            this.falseText = falseText;
            return this;
        }

        /** The item as one row of a card: itself. */
        public RowItem row() {
            return this;
        }

        String booleanText(DataRow row, String field) {
            return row.getBoolean(field) ? trueText : falseText;
        }

        @Override
        public List<String> fields() {
            return List.of();
        }

        @Override
        public void output(HtmlWriter html, DataRow row) {
            html.print("<span>%s%s</span>", showTitle && !title.isEmpty() ? HtmlWriter.escape(title) + "：" : "",
                    text.apply(row));
        }

        /** The numeric field whose value toList turns into a label. */
        String field;

        /** The text as a link to the supplied url, opened in target when given. */
        public RowItem url(String target, java.util.function.Supplier<String> url) {
            Function<DataRow, String> old = this.text;
            RowItem item = new RowItem(title, row -> String.format("<a href=\"%s\"%s>%s</a>", HtmlWriter.escape(url.get()),
                    target.isEmpty() ? "" : " target=\"" + HtmlWriter.escape(target) + "\"", old.apply(row)));
            item.showTitle = showTitle;
            return item;
        }

        public RowItem url(java.util.function.Supplier<String> url) {
            return url("", url);
        }

        /** The number of the field shown as the label at that index of the list. */
        public RowItem toList(List<String> list) {
            String name = field;
            RowItem item = new RowItem(title, row -> {
                int index = row.getInt(name);
                return HtmlWriter.escape(index >= 0 && index < list.size() ? list.get(index) : String.valueOf(index));
            });
            item.showTitle = showTitle;
            return item;
        }

        /** The link of an operation item with this text. */
        public RowItem text(String caption) {
            RowItem item = new RowItem(title, row -> String.format(this.text.apply(row), HtmlWriter.escape(caption)));
            item.showTitle = showTitle;
            return item;
        }
    }

    public RowItem getIt() {
        return new RowItem("", row -> String.valueOf(row.dataSet().records().indexOf(row) + 1));
    }

    public RowItem getRowString2(String title, String field) {
        return new RowItem(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    public RowItem getRowBoolean(String title, String field) {
        RowItem[] item = new RowItem[1];
        item[0] = new RowItem(title, row -> HtmlWriter.escape(item[0].booleanText(row, field)));
        return item[0];
    }

    public RowItem getString2(String title, String field) {
        return new RowItem(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    public RowItem getNumber(String title, String field) {
        RowItem item = new RowItem(title, row -> HtmlWriter.escape(row.getString(field)));
        item.field = field;
        return item;
    }

    public RowItem getRowNumber(String title, String field) {
        return getNumber(title, field);
    }

    /** A check box named name whose value is supplied for the current record, with the row number. */
    public RowItem getCheckboxIt(String name, java.util.function.Supplier<String> value) {
        return new RowItem("", row -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/>%d",
                HtmlWriter.escape(name), HtmlWriter.escape(value.get()), row.dataSet().records().indexOf(row) + 1));
    }

    /** An operation link to the supplied url; its caption is set by text(). */
    public RowItem getOpera(java.util.function.Supplier<String> url) {
        return new RowItem("", row -> "<a href=\"" + HtmlWriter.escape(url.get()).replace("%", "%%") + "\">%s</a>");
    }
}
