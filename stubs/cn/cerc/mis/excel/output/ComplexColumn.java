// Stand-in for the framework's ComplexColumn, written from this module's calls: a column of the
// texts of several fields, joined by a space (empty ones left out).
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

import java.util.ArrayList;
import java.util.List;

public class ComplexColumn extends Column {
    private final String[] fields;

    public ComplexColumn(String[] fields, String name, int width) {
        super(String.join(",", fields), name, width);
        this.fields = fields;
    }

    @Override
    public String getText(DataRow row) {
        List<String> items = new ArrayList<>();
        for (String field : fields)
            if (!row.getString(field).isEmpty())
                items.add(row.getString(field));
        return String.join(" ", items);
    }
}
