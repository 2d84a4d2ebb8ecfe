// Stand-in for the framework's CodeNameField, written from this module's calls: a code field whose
// name is picked in a dialog of the product's scripts (not served), so the code is typed in.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    public String getNameField() {
        return nameField;
    }

    /** Typed in, as the dialog that fills it is not served. */
    @Override
    public boolean isReadonly() {
        return false;
    }
}
