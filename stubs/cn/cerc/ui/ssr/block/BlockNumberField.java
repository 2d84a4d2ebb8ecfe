// Stand-in for the framework's BlockNumberField, written from this module's calls: a number item of
// a card block (see BlockStringField).
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;

import java.util.function.Supplier;

public class BlockNumberField extends BlockStringField {
    private final String field;

    public BlockNumberField(String title, String field) {
        super(title, field);
        this.field = field;
    }

    @Override
    public BlockNumberField url(Supplier<String> url) {
        super.url(url);
        return this;
    }

    @Override
    protected String valueText(DataRow row) {
        return row == null ? "" : Utils.formatFloat("0.####", row.getDouble(field));
    }
}
