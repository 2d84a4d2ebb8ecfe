// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: makes the
// items of card blocks (phone layout).
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.HtmlWriter;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {
    private final VuiChunk chunk;

    public SsrBlockStyleDefault(VuiChunk chunk) {
        this.chunk = chunk;
    }

    public BlockStringField getIt() {
        return new BlockStringField("", null).text(() -> String.valueOf(chunk.dataSet().recNo()));
    }

    public BlockStringField getCheckboxIt(String name, Supplier<String> value) {
        return new BlockStringField("", null).text(() -> String.format("%s <input type=\"checkbox\" name=\"%s\" value=\"%s\"/>",
                chunk.dataSet().recNo(), name, HtmlWriter.escape(value.get())));
    }

    /** The row number and a check box whose value is the field of the current record. */
    public BlockStringField getCheckboxIt(String name, String field) {
        return getCheckboxIt(name, () -> chunk.dataSet().getString(field));
    }

    public BlockStringField getOpera(Supplier<String> url) {
        return new BlockStringField("", null).url(url);
    }

    public BlockStringField getRowString2(String title, String field) {
        return new BlockStringField(title, field);
    }

    public BlockStringField getString2(String title, String field) {
        return new BlockStringField(title, field);
    }

    public BlockNumberField getRowNumber(String title, String field) {
        return new BlockNumberField(title, field);
    }

    public BlockNumberField getNumber(String title, String field) {
        return new BlockNumberField(title, field);
    }

    public BlockBooleanField getRowBoolean(String title, String field) {
        return new BlockBooleanField(title, field);
    }
}
