// Stand-in for the framework's CustomField, written from this module's calls: a grid column whose
// cell the form writes itself (createText), with no field of its own.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, null, width);
    }
}
