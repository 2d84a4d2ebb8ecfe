package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 单号栏位：显示单号，给出单序栏位时显示为 单号-单序
 */
public class TBLinkField extends AbstractField {
    private final String itField;

    public TBLinkField(UIComponent owner, String name, String tbNoField) {
        this(owner, name, tbNoField, null);
    }

    public TBLinkField(UIComponent owner, String name, String tbNoField, String itField) {
        super(owner, name, tbNoField, 5);
        this.itField = itField;
    }

    @Override
    public String getText(DataRow row) {
        String text = row.getString(getField());
        if (itField != null && row.hasValue(itField))
            text += "-" + row.getString(itField);
        return HtmlWriter.escape(text);
    }
}
