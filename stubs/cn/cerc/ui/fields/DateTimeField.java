// Stand-in for the framework's DateTimeField, written from this module's calls: a date and time
// field of a record (see AbstractField).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class DateTimeField extends AbstractField {

    public DateTimeField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public DateTimeField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }
}
