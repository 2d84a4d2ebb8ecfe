// Stand-in for the framework's ItField, written from this module's calls: the row number of a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "_it_", 2);
    }

    @Override
    public String getText(DataRow row) {
        return row == null || row.dataSet() == null ? "" : String.valueOf(row.dataSet().records().indexOf(row) + 1);
    }
}
