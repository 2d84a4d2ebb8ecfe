// Stand-in for the framework's NumberColumn, written from this module's calls: a column of numbers,
// written without trailing zeros (12.50 as 12.5).
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

import java.math.BigDecimal;

public class NumberColumn extends Column {

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public String getText(DataRow record) {
        return BigDecimal.valueOf(record.getDouble(getCode())).stripTrailingZeros().toPlainString();
    }
}
