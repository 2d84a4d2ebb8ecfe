package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 单号栏位：显示单号，给出单序栏位（且有值）时显示为“单号-单序”；链接到该单别的修改页面（单号前两码为单别，
 * 如 OD 单号链接 TFrmTranOD.modify）
 */
public class TBLinkField extends AbstractField {
    private final String itField;

    public TBLinkField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field, 5);
        this.itField = itField;
        createUrl((record, url) -> {
            String tbNo = record.getString(field);
            if (tbNo.length() >= 2) {
                url.setSite(String.format("TFrmTran%s.modify", tbNo.substring(0, 2)));
                url.putParam("tbNo", tbNo);
            }
        });
    }

    @Override
    public String getText(DataRow row) {
        if (row == null)
            return "";
        String tbNo = row.getString(getField());
        if (itField == null || "".equals(tbNo) || !row.hasValue(itField))
            return HtmlWriter.escape(tbNo);
        return HtmlWriter.escape(tbNo + "-" + row.getString(itField));
    }
}
