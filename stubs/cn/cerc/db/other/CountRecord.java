// Stand-in for the framework's CountRecord, written from this module's calls: counts the records
// of a data set by the key a function gives for each.
package cn.cerc.db.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CountRecord {
    private final DataSet dataSet;
    private final Map<String, Integer> counts = new HashMap<>();

    public CountRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public CountRecord run(Function<DataRow, String> keyOf) {
        counts.clear();
        for (DataRow row : dataSet.records())
            counts.merge(keyOf.apply(row), 1, Integer::sum);
        return this;
    }

    public int getCount(String key) {
        return counts.getOrDefault(key, 0);
    }
}
