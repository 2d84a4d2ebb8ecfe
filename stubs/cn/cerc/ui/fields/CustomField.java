// Stand-in for the framework's CustomField, written from this module's calls: a grid column with no
// record field of its own, whose text the form builds (createText).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, null, width);
    }
}
