/*
 * Shows a document number followed by its status label in parentheses, read from a separate
 * integer column.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 单号栏位：单号后显示单据状态
 */
public class TBNoField extends AbstractField {
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field, 5);
        this.statusField = statusField;
    }

    @Override
    public String getText(DataRow row) {
        String status;
        // Only 1 and -1 have their own labels; any other value, e.g. 0 or 2, shows the draft
        // label.
        switch (row.getInt(statusField)) {
            case 1:
                status = "已生效";
                break;
            case -1:
                status = "已作废";
                break;
            default:
                status = "草稿";
        }
        return super.getText(row) + " (" + status + ")";
    }
}
