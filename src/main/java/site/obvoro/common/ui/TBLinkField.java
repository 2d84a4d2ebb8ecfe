package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 单号栏位：链接到单别（单号前两位）的单据修改页面，如 DA001 链接 TFrmTranDA.modify
 */
public class TBLinkField extends AbstractField {

    public TBLinkField(UIComponent owner, String name, String field) {
        super(owner, name, field, 5);
        createUrl((row, url) -> {
            String tbNo = row.getString(field);
            if (tbNo.length() >= 2) {
                url.setSite(String.format("TFrmTran%s.modify", tbNo.substring(0, 2)));
                url.putParam("tbNo", tbNo);
            }
        });
    }
}
