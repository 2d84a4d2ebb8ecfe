// Stand-in for the framework's DoubleField, written from this module's calls: a field of a record (see
// AbstractField).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class DoubleField extends AbstractField {

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public DoubleField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }
}
