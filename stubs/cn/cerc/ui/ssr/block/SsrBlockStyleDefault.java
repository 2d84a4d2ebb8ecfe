// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: makes the
// items of a phone card.
package cn.cerc.ui.ssr.block;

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

    public VuiChunkItem getRowBoolean(String title, String field) {
        return new VuiChunkItem(title, row -> row.getBoolean(field) ? "是" : "否");
    }

    public VuiChunkItem getOpera(Supplier<String> url) {
        return new VuiChunkItem("", row -> String.format("<a href=\"%s\">内容</a>", HtmlWriter.escape(url.get())));
    }

    public VuiChunkItem getCheckboxIt(String name, Supplier<String> value) {
        return new VuiChunkItem("", row -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/>", name,
                HtmlWriter.escape(value.get())));
    }
}
