// Stand-in for the framework's StringField, written from this module's calls: a field of a record (see
// AbstractField).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class StringField extends AbstractField {

    public StringField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public StringField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    /** The type of the input (as radio). */
    public StringField setHtmType(String htmType) {
        setInputType(htmType);
        return this;
    }
}
