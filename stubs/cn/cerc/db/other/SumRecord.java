// Stand-in for the framework's SumRecord, written from this module's calls: the totals of the
// given fields over every record of a DataSet.
package cn.cerc.db.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.util.ArrayList;
import java.util.List;

public class SumRecord extends DataRow {
    private final DataSet dataSet;
    private final List<String> fields = new ArrayList<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String field) {
        fields.add(field);
        return this;
    }

    public SumRecord run() {
        for (String field : fields) {
            double total = 0;
            for (DataRow row : dataSet)
                total += row.getDouble(field);
            setValue(field, total);
        }
        return this;
    }
}
