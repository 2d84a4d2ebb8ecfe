/*
 * Offers the same four document-status choices: -2 all valid, 0 draft, 1 effective and -1 voided.
 * get returns them as a FormStringField, while the constructor attaches them as an OptionField to
 * a query owner and keeps nothing itself.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.ssr.form.FormStringField;

/**
 * 单据状态的查询栏位
 */
public class StatusField {

    public static FormStringField get(String field) {
        return new FormStringField("单据状态", "text", field)
                .toMap("-2", "所有有效")
                .toMap("0", "草稿")
                .toMap("1", "已生效")
                .toMap("-1", "已作废");
    }

    /** 单据状态的选择栏位，放在查询表单中 */
    public StatusField(cn.cerc.ui.core.UIComponent owner, String field) {
        new cn.cerc.ui.fields.OptionField(owner, "单据状态", field)
                .put("-2", "所有有效")
                .put("0", "草稿")
                .put("1", "已生效")
                .put("-1", "已作废");
    }
}
