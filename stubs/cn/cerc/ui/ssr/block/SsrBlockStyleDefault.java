// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: makes the
// slots of a phone card: a caption and the record's value, a line number, or a check box.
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

    public static ISupplierBlock text(String title, String field) {
        return of((html, row) -> html.print("<span>%s%s</span> ", title.isEmpty() ? "" : HtmlWriter.escape(title) + "：",
                HtmlWriter.escape(row.getString(field))));
    }

    public ISupplierBlock getIt() {
        return of((html, row) -> html.print("<span>%d</span> ", row.dataSet().recNo()));
    }

    public ISupplierBlock getString2(String title, String field) {
        return text(title, field);
    }

    public ISupplierBlock getRowString2(String title, String field) {
        return text(title, field);
    }

    public ISupplierBlock getNumber(String title, String field) {
        return text(title, field);
    }

    public ISupplierBlock getRowNumber(String title, String field) {
        return text(title, field);
    }

    public ISupplierBlock getCheckboxIt(String name, Supplier<String> value) {
        return of((html, row) -> html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/> <span>%d</span> ",
                name, HtmlWriter.escape(value.get()), row.dataSet().recNo()));
    }
}
