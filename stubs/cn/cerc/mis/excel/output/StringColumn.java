// Stand-in for the framework's StringColumn, written from this module's calls: a column of a
// field's text.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public class StringColumn extends Column {

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public String getText(DataRow row) {
        return row.getString(getCode());
    }
}
