// Stand-in for the framework's DateField, written from this module's calls: a field of a record (see
// AbstractField).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public DateField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    /** The date in the form's record (today when it is empty). */
    public cn.cerc.db.core.FastDate getDate() {
        String text = getString();
        return "".equals(text) ? new cn.cerc.db.core.FastDate() : new cn.cerc.db.core.FastDate(text);
    }
}
