// Stand-in for the framework's SumRecord, written from this module's calls: the totals of named
// fields over every record of a data set.
package cn.cerc.db.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.util.LinkedHashMap;
import java.util.Map;

public class SumRecord extends DataRow {
    private final DataSet dataSet;
    private final Map<String, Double> sums = new LinkedHashMap<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        for (String field : fields)
            sums.put(field, 0d);
        return this;
    }

    public SumRecord run() {
        for (String field : sums.keySet()) {
            double total = 0;
            for (DataRow row : dataSet.records())
                total += row.getDouble(field);
            sums.put(field, total);
            setValue(field, total);
        }
        return this;
    }
}
