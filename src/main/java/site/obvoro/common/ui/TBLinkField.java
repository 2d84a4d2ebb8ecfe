package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 单号栏位：显示单号，给出单序栏位时显示为 单号-单序
 */
public class TBLinkField extends AbstractField {
    private String itField;

    public TBLinkField(UIComponent owner, String name, String field) {
        super(owner, name, field, 5);
    }

    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        this(owner, name, field);
        this.itField = itField;
    }

    @Override
    public String getText(DataRow row) {
        if (row == null)
            return "";
        String text = row.getString(getField());
        if (itField != null && row.hasValue(itField))
            text = text + "-" + row.getString(itField);
        return HtmlWriter.escape(text);
    }
}
