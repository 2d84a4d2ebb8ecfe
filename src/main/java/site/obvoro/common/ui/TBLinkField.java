package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 单号栏位：显示单号，链接到该单别的修改页面（单号前两码为单别，如 OD 单号链接 TFrmTranOD.modify）
 */
public class TBLinkField extends AbstractField {

    public TBLinkField(UIComponent owner, String name, String field) {
        super(owner, name, field, 5);
        createUrl((record, url) -> {
            String tbNo = record.getString(field);
            if (tbNo.length() > 2) {
                url.setSite(String.format("TFrmTran%s.modify", tbNo.substring(0, 2)));
                url.putParam("tbNo", tbNo);
            }
        });
    }

    /** 单号与单序：显示“单号-单序” */
    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        this(owner, name, field);
        createText((record, html) -> html.print(HtmlWriter.escape(record.getString(field) + "-" + record.getString(itField))));
    }
}
