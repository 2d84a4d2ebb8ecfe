package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;

/**
 * 动态数量栏位：栏位由查询结果决定（如各工序、各制程的完成数），只读；记录中没有该栏位时显示 0
 */
public class DynamicDoubleField extends DoubleField {

    public DynamicDoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setReadonly(true);
    }

    @Override
    public String getText(DataRow row) {
        return row == null ? "" : Utils.formatFloat("0.####", row.getDouble(getField()));
    }
}
