// Stand-in for the framework's SumRecord, written from this module's calls: the totals of the named
// fields over the records of a DataSet.
package cn.cerc.db.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.util.LinkedHashMap;
import java.util.Map;

public class SumRecord {
    private final DataSet dataSet;
    private final Map<String, Double> fields = new LinkedHashMap<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... codes) {
        for (String code : codes)
            fields.put(code, 0d);
        return this;
    }

    public SumRecord run() {
        fields.replaceAll((k, v) -> 0d);
        for (DataRow row : dataSet.records())
            fields.replaceAll((k, v) -> v + row.getDouble(k));
        return this;
    }

    public double getDouble(String code) {
        Double value = fields.get(code);
        return value == null ? 0 : value;
    }
}
