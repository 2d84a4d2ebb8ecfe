// Stand-in for the framework's ComplexColumn, written from this module's calls: a column showing
// several fields' texts joined by a comma (the non-empty ones).
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

import java.util.ArrayList;
import java.util.List;

public class ComplexColumn extends Column {
    private final String[] codes;

    public ComplexColumn(String[] codes, String name, int width) {
        super(codes.length > 0 ? codes[0] : "", name, width);
        this.codes = codes;
    }

    @Override
    public String getText(DataRow row) {
        List<String> items = new ArrayList<>();
        for (String code : codes) {
            String value = row.getString(code);
            if (!value.isEmpty())
                items.add(value);
        }
        return String.join("，", items);
    }
}
