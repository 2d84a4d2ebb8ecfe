// Stand-in for the framework's OperaField, written from this module's calls: a grid column of
// links (operations) on each row.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        super(owner, "操作", "opera", 2);
        setValue("内容");
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "opera", width);
        setValue("内容");
    }
}
