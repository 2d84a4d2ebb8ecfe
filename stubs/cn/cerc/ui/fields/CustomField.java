// Stand-in for the framework's CustomField, written from this module's calls: a grid column whose
// text the form writes itself (createText).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, null, width);
    }
}
