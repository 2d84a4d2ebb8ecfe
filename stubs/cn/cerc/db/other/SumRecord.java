// Stand-in for the framework's SumRecord, written from this module's calls: the totals of named
// numeric fields over every record of a data set.
package cn.cerc.db.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SumRecord extends DataRow {
    private final DataSet dataSet;
    private final List<String> sumFields = new ArrayList<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        for (String field : Arrays.asList(fields))
            if (!sumFields.contains(field))
                sumFields.add(field);
        return this;
    }

    public SumRecord run() {
        for (String field : sumFields)
            setValue(field, 0d);
        for (DataRow row : dataSet.records())
            for (String field : sumFields)
                setValue(field, getDouble(field) + row.getDouble(field));
        return this;
    }
}
