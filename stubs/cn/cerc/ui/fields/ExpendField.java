// Stand-in for the framework's ExpendField, written from this module's calls: the column of a grid
// whose button shows the record's expander lines; the product's script that toggles them is not
// served, so the lines stay shown and the cell is empty.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setReadonly(true);
    }

    @Override
    public String getText(DataRow row) {
        return "";
    }
}
