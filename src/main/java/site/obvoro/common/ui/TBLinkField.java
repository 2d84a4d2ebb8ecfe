package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 单号与单序栏位：显示为 单号-单序
 */
public class TBLinkField extends AbstractField {
    private final String itField;

    public TBLinkField(UIComponent owner, String name, String tbField, String itField) {
        super(owner, name, tbField, 5);
        this.itField = itField;
    }

    @Override
    public String getText(DataRow row) {
        String text = row.getString(getField());
        if (!"".equals(text) && !"".equals(row.getString(itField)))
            text += "-" + row.getString(itField);
        return HtmlWriter.escape(text);
    }
}
