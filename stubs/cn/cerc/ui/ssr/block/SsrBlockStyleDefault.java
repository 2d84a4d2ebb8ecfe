// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: makes the
// items (VuiChunkItem) of a phone card (VuiChunk): the row number, a caption with a field's text or
// number, a yes/no text, an operation link, a check box with the row number; of() makes a slot that
// writes what it is given.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.ISupplierBlock;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    /** A slot that writes what the writer makes of the record. */
    public static ISupplierBlock of(BiConsumer<HtmlWriter, DataRow> writer) {
        return new ISupplierBlock() {
            @Override
            public List<String> fields() {
                return List.of();
            }

            @Override
            public void output(HtmlWriter html, DataRow row) {
                writer.accept(html, row);
            }
        };
    }

    /** A caption with the record's value of the field. */
    public static VuiChunkItem text(String title, String field) {
        return new VuiChunkItem(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    public VuiChunkItem getIt() {
        return new VuiChunkItem("", row -> String.valueOf(row.dataSet().records().indexOf(row) + 1));
    }

    public VuiChunkItem getRowString2(String title, String field) {
        return text(title, field);
    }

    public VuiChunkItem getString2(String title, String field) {
        return getRowString2(title, field);
    }

    /** A caption with the record's number in the field (toList can show it as a label). */
    public BlockNumberField getNumber(String title, String field) {
        return new BlockNumberField(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    public BlockNumberField getRowNumber(String title, String field) {
        return getNumber(title, field);
    }

    public VuiChunkItem getRowBoolean(String title, String field) {
        VuiChunkItem[] item = new VuiChunkItem[1];
        item[0] = new VuiChunkItem(title, row -> HtmlWriter.escape(item[0].booleanText(row, field)));
        return item[0];
    }

    /** An operation link to the supplied url; its caption is set by text(). */
    public VuiChunkItem getOpera(Supplier<String> url) {
        return VuiChunkItem.opera(url);
    }

    /** A check box with the record's value of the field, and the row number. */
    public VuiChunkItem getCheckboxIt(String name, String valueField) {
        return new VuiChunkItem("", row -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/>%d",
                HtmlWriter.escape(name), HtmlWriter.escape(row.getString(valueField)),
                row.dataSet().records().indexOf(row) + 1));
    }

    /** A check box named name whose value is supplied for the current record, with the row number. */
    public VuiChunkItem getCheckboxIt(String name, Supplier<String> value) {
        return new VuiChunkItem("", row -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/>%d",
                HtmlWriter.escape(name), HtmlWriter.escape(value.get()), row.dataSet().records().indexOf(row) + 1));
    }
}
