// Stand-in for the framework's NumberColumn, written from this module's calls: a column showing the
// field as a number, without trailing zeros.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;

public class NumberColumn extends Column {

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public String getText(DataRow row) {
        return Utils.formatFloat("0.####", row.getDouble(getCode()));
    }
}
