// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: makes the
// items (VuiChunkItem) of a phone card (VuiChunk): the row number, a caption with a field's text or
// number, a yes/no text, a link, a check box.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.HtmlWriter;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    public VuiChunkItem getIt() {
        return new VuiChunkItem("", row -> String.valueOf(row.dataSet().records().indexOf(row) + 1));
    }

    public VuiChunkItem getRowString2(String title, String field) {
        return new VuiChunkItem(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    public VuiChunkItem getString2(String title, String field) {
        return getRowString2(title, field);
    }

    public VuiChunkItem getNumber(String title, String field) {
        return new VuiChunkItem(title, row -> Utils.formatFloat("0.####", row.getDouble(field)));
    }

    public VuiChunkItem getRowNumber(String title, String field) {
        return getNumber(title, field);
    }

    public VuiChunkItem getRowBoolean(String title, String field) {
        VuiChunkItem[] item = new VuiChunkItem[1];
        item[0] = new VuiChunkItem(title, row -> HtmlWriter.escape(item[0].booleanText(row, field)));
        return item[0];
    }

    public VuiChunkItem getOpera(Supplier<String> url) {
        return new VuiChunkItem("", row -> String.format("<a href=\"%s\">内容</a>", HtmlWriter.escape(url.get())));
    }

    public VuiChunkItem getCheckboxIt(String name, Supplier<String> value) {
        return new VuiChunkItem("", row -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/>", name,
                HtmlWriter.escape(value.get())));
    }
}
