// Stand-in for the framework's ComplexColumn, written from this module's calls: a column showing
// several fields of a record, joined by a comma (e.g. name, spec); empty ones are left out.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

import java.util.ArrayList;
import java.util.List;

public class ComplexColumn extends Column {
    private final String[] fields;

    public ComplexColumn(String[] fields, String name, int width) {
        super(fields.length > 0 ? fields[0] : "", name, width);
        this.fields = fields;
    }

    @Override
    public String getText(DataRow record) {
        List<String> items = new ArrayList<>();
        for (String field : fields)
            if (!record.getString(field).isEmpty())
                items.add(record.getString(field));
        return String.join("，", items);
    }
}
