// Stand-in for the framework's ExpendField, written from this module's calls: the column that
// opens a row's further line (the grid's expender). This program writes that line always, so the
// column holds only its caption.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public String getText(DataRow row) {
        return "";
    }

    public ExpendField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }
}
