package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 单号栏位：链接到单据（依单号的单别，如 MK 链接到 TFrmTranMK.modify），可在单号后显示单序
 */
public class TBLinkField extends AbstractField {
    private final String itField;

    public TBLinkField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field, 5);
        this.itField = itField;
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row) {
        String tbNo = row.getString(getField());
        String text = HtmlWriter.escape(itField == null ? tbNo : tbNo + "-" + row.getString(itField));
        if (tbNo.length() < 2) {
            html.print(text);
            return;
        }
        html.print("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", HtmlWriter.escape(tbNo.substring(0, 2)),
                HtmlWriter.escape(tbNo), text);
    }
}
