// Stand-in for the framework's BooleanField, written from this module's calls: a yes/no field of a record (see
// AbstractField).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }
}
