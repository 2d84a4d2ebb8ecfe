// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: the slots of
// a VuiChunk card: a field's caption and value, a number, the row number, a checkbox.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    /** A slot writing "caption：text". */
    public static SsrBlock textSlot(String title, String field, java.util.function.Function<DataRow, String> text) {
        return new SsrBlock(title, "text", field) {
            @Override
            public void output(HtmlWriter html, DataRow row) {
                if (title.isEmpty())
                    html.print("<span>%s</span> ", text.apply(row));
                else
                    html.print("<span><label>%s：</label>%s</span> ", HtmlWriter.escape(title), text.apply(row));
            }
        };
    }

    public SsrBlock getString2(String title, String field) {
        return textSlot(title, field, row -> HtmlWriter.escape(row.getString(field)));
    }

    public SsrBlock getRowString2(String title, String field) {
        return getString2(title, field);
    }

    public SsrBlock getNumber(String title, String field) {
        return textSlot(title, field, row -> Utils.formatFloat("0.####", row.getDouble(field)));
    }

    public SsrBlock getRowNumber(String title, String field) {
        return getNumber(title, field);
    }

    public SsrBlock getIt() {
        return textSlot("", "It_", row -> String.valueOf(row.dataSet() != null ? row.dataSet().recNo() : 0));
    }

    public SsrBlock getCheckboxIt(String name, Supplier<String> value) {
        return textSlot("", name, row -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/> %s", name,
                HtmlWriter.escape(value.get()), row.dataSet() != null ? row.dataSet().recNo() : 0));
    }
}
