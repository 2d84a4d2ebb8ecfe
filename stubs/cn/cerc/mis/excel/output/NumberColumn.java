// Stand-in for the framework's NumberColumn, written from this module's calls: a column of a
// number field, written without trailing zeros; its value is the number.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;

public class NumberColumn extends Column {

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
        setAlign("right");
    }

    @Override
    public String getText(DataRow row) {
        return Utils.formatFloat("0.####", row.getDouble(getCode()));
    }

    @Override
    public Object getValue() {
        return getRecord() == null ? 0d : getRecord().getDouble(getCode());
    }
}
