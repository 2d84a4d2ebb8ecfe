// Stand-in for the framework's DateColumn, written from this module's calls: a column showing the
// field as a date (yyyy-MM-dd).
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public class DateColumn extends Column {

    public DateColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public String getText(DataRow row) {
        return row.hasValue(getCode()) ? row.getFastDate(getCode()).toString() : "";
    }
}
