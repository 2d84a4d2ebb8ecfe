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
            String value = caption != null ? HtmlWriter.escape(caption) : text.apply(row);
            if (url != null)
                value = String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()), value);
            html.print("<span>%s%s</span>", showTitle && !title.isEmpty() ? HtmlWriter.escape(title) + "：" : "",
                    value);
        }

        private java.util.function.Supplier<String> url;
        private String caption;

        /** The item as a link to the address given for the record being written. */
        public RowItem url(java.util.function.Supplier<String> url) {
            this.url = url;
            return this;
        }

        /** A fixed caption shown instead of the record's text. */
        public RowItem text(String caption) {
            this.caption = caption;
            return this;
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

    /** A check box named name whose value is given for the record being written. */
    public RowItem getCheckboxIt(String name, java.util.function.Supplier<String> value) {
        return new RowItem("", row -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/>",
                HtmlWriter.escape(name), HtmlWriter.escape(value.get()))).hideTitle();
    }

    public BlockNumberField getRowNumber(String title, String field) {
        return new BlockNumberField(title, row -> HtmlWriter.escape(cn.cerc.db.core.Utils.formatFloat("#.####",
                row.getDouble(field))));
    }

    public BlockNumberField getNumber(String title, String field) {
        return getRowNumber(title, field);
    }

    public RowItem getString2(String title, String field) {
        return getRowString2(title, field);
    }

    /** An action link of the card; its caption is set with text(). */
    public RowItem getOpera(java.util.function.Supplier<String> url) {
        return new RowItem("", row -> "").url(url).hideTitle();
    }
}
