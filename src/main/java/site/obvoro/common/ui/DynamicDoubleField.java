package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;

/**
 * 动态数值栏位：栏位由资料决定（如各制程的完成数）
 */
public class DynamicDoubleField extends DoubleField {

    public DynamicDoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setReadonly(true);
    }
}
