// Part of the framework's replacement (stubs/): a yes/no item of a card block, shown with its two
// texts (see BlockStringField).
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

public class BlockBooleanField extends BlockStringField {
    private final String field;
    private String trueText = "是";
    private String falseText = "否";

    public BlockBooleanField(String title, String field) {
        super(title, field);
        this.field = field;
    }

    public BlockBooleanField trueText(String trueText) {
        this.trueText = trueText;
        return this;
    }

    public BlockBooleanField falseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    @Override
    protected String valueText(DataRow row) {
        return HtmlWriter.escape(row != null && row.getBoolean(field) ? trueText : falseText);
    }
}
