// Stand-in for the framework's DataSet, written from this module's calls: an in-memory list of
// records with a cursor, a head record, and the state and message of a service call.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class DataSet implements Iterable<DataRow> {
    private final FieldDefs fields = new FieldDefs();
    private final List<DataRow> records = new ArrayList<>();
    private DataRow head = new DataRow();
    private int recNo = 0;
    private int fetchNo = -1;
    private int state = 0;
    private String message;
    private boolean readonly;

    public DataRow head() {
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        this.recNo = recNo;
        return this;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public boolean bof() {
        return records.isEmpty() || recNo < 1;
    }

    public DataRow current() {
        if (recNo < 1 || recNo > records.size())
            return null;
        return records.get(recNo - 1);
    }

    public java.util.Optional<DataRow> currentRow() {
        return java.util.Optional.ofNullable(current());
    }

    public DataSet first() {
        recNo = records.isEmpty() ? 0 : 1;
        fetchNo = -1;
        return this;
    }

    public DataSet last() {
        recNo = records.size();
        return this;
    }

    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        return !eof();
    }

    public boolean prior() {
        if (recNo > 0)
            recNo--;
        return !bof();
    }

    /** Moves to each record in turn; returns false, and starts over next time, after the last. */
    public boolean fetch() {
        int next = fetchNo + 1;
        if (next < records.size()) {
            fetchNo = next;
            recNo = next + 1;
            return true;
        }
        fetchNo = -1;
        return false;
    }

    public DataRow createDataRow() {
        DataRow row = new DataRow(this);
        row.setState(DataRow.RowState.Insert);
        records.add(row);
        recNo = records.size();
        return row;
    }

    public DataSet append() {
        createDataRow();
        return this;
    }

    public DataSet edit() {
        DataRow row = current();
        if (row != null && row.state() == DataRow.RowState.None)
            row.setState(DataRow.RowState.Update);
        return this;
    }

    public DataSet post() {
        DataRow row = current();
        if (row != null && row.state() != DataRow.RowState.None) {
            if (!readonly)
                onPost(row);
            row.setState(DataRow.RowState.None);
        }
        return this;
    }

    /** Writes the posted record to its storage; only a query over a table does. */
    protected void onPost(DataRow row) {
    }

    /** Removes the record from storage; only a query over a table does. */
    protected void onDelete(DataRow row) {
    }

    public DataSet delete() {
        DataRow row = current();
        if (row == null)
            return this;
        if (!readonly && row.state() != DataRow.RowState.Insert)
            onDelete(row);
        int index = recNo - 1;
        records.remove(index);
        if (fetchNo >= index)
            fetchNo--;
        if (recNo > records.size())
            recNo = records.size();
        return this;
    }

    public DataSet disableStorage() {
        this.readonly = true;
        return this;
    }

    public boolean readonly() {
        return readonly;
    }

    public DataSet setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public DataSet clear() {
        records.clear();
        fields.clear();
        head = new DataRow();
        recNo = 0;
        fetchNo = -1;
        state = 0;
        message = null;
        return this;
    }

    /** Finds the first record whose fields (joined by ;) equal the values; moves there. */
    public boolean locate(String fieldCodes, Object... values) {
        String[] codes = fieldCodes.split(";");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean ok = true;
            for (int j = 0; j < codes.length && ok; j++)
                ok = same(row.getValue(codes[j]), j < values.length ? values[j] : null);
            if (ok) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    public DataRow lookup(String fieldCodes, Object... values) {
        int saved = recNo;
        DataRow result = locate(fieldCodes, values) ? current() : null;
        recNo = saved;
        return result;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null)
            return (a == null ? "" : a.toString()).equals(b == null ? "" : b.toString());
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            DataRow x = DataRow.of("v", a), y = DataRow.of("v", b);
            if (a instanceof Boolean || b instanceof Boolean)
                return x.getBoolean("v") == y.getBoolean("v");
            return x.getDouble("v") == y.getDouble("v") && !"".equals(a.toString()) && !"".equals(b.toString());
        }
        return a.toString().equals(b.toString());
    }

    // values of the current record
    public Object getValue(String field) {
        DataRow row = current();
        return row == null ? null : row.getValue(field);
    }

    public String getString(String field) {
        DataRow row = current();
        return row == null ? "" : row.getString(field);
    }

    public double getDouble(String field) {
        DataRow row = current();
        return row == null ? 0 : row.getDouble(field);
    }

    public int getInt(String field) {
        DataRow row = current();
        return row == null ? 0 : row.getInt(field);
    }

    public long getLong(String field) {
        DataRow row = current();
        return row == null ? 0 : row.getLong(field);
    }

    public boolean getBoolean(String field) {
        DataRow row = current();
        return row != null && row.getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        DataRow row = current();
        return row == null ? new Datetime("") : row.getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        DataRow row = current();
        return row == null ? new FastDate("") : row.getFastDate(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return current().getEnum(field, clazz);
    }

    public boolean hasValue(String field) {
        DataRow row = current();
        return row != null && row.hasValue(field);
    }

    public boolean isNull(String field) {
        DataRow row = current();
        return row == null || row.isNull(field);
    }

    public DataSet setValue(String field, Object value) {
        DataRow row = current();
        if (row == null)
            throw new RuntimeException("no current record to set " + field);
        if (row.state() == DataRow.RowState.None && isStored())
            row.setState(DataRow.RowState.Update);
        row.setValue(field, value);
        return this;
    }

    /** True for a data set whose records are written back to a table. */
    protected boolean isStored() {
        return false;
    }

    public DataSet copyRecord(DataRow source, String... fields) {
        if (fields.length == 0) {
            for (Map.Entry<String, Object> item : source.items().entrySet())
                setValue(item.getKey(), item.getValue());
        } else {
            for (String field : fields)
                setValue(field, source.getValue(field));
        }
        return this;
    }

    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        for (FieldMeta meta : defs)
            if (source.exists(meta.code()))
                setValue(meta.code(), source.getValue(meta.code()));
        return this;
    }

    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        for (int i = 0; i < sourceFields.length; i++)
            setValue(targetFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    /** Appends copies of every record of source (not its head). */
    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : source.records) {
            DataRow target = new DataRow(this);
            target.copyValues(row);
            records.add(target);
        }
        for (FieldMeta meta : source.fields)
            fields.add(meta.code());
        recNo = records.size();
        return this;
    }

    public DataSet appendDataSet(DataSet source, boolean withHead) {
        if (withHead)
            head.copyValues(source.head());
        return appendDataSet(source);
    }

    public DataSet setSort(String... fieldCodes) {
        Comparator<DataRow> comparator = null;
        for (String item : fieldCodes) {
            String[] parts = item.trim().split("\\s+");
            String field = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DataRow> c = (a, b) -> compareValues(a.getValue(field), b.getValue(field));
            if (desc)
                c = c.reversed();
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        if (comparator != null)
            records.sort(comparator);
        first();
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass().isInstance(b))
            return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    public int state() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return state <= 0;
    }

    public DataSet setOk() {
        this.state = 1;
        return this;
    }

    public DataSet setError() {
        this.state = 0;
        return this;
    }

    public String message() {
        return message == null ? "" : message;
    }

    public DataSet setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public Iterator<DataRow> iterator() {
        return records.iterator();
    }

    /** {"state":..,"message":..,"head":{..},"body":[{..},..]} */
    public String json() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("state", state);
        if (message != null)
            map.put("message", message);
        map.put("head", toPlain(head.items()));
        List<Object> body = new ArrayList<>();
        for (DataRow row : records)
            body.add(toPlain(row.items()));
        map.put("body", body);
        return new Gson().toJson(map);
    }

    public String getJSON() {
        return json();
    }

    static Map<String, Object> toPlain(Map<String, Object> items) {
        Map<String, Object> result = new LinkedHashMap<>();
        items.forEach((k, v) -> result.put(k, v instanceof Datetime || v instanceof Enum ? v.toString() : v));
        return result;
    }

    @SuppressWarnings("unchecked")
    public DataSet setJson(String json) {
        clear();
        if (json == null || json.isBlank())
            return this;
        Map<String, Object> map = new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {
        }.getType());
        if (map.get("state") instanceof Number)
            state = ((Number) map.get("state")).intValue();
        if (map.get("message") != null)
            message = map.get("message").toString();
        if (map.get("head") instanceof Map)
            ((Map<String, Object>) map.get("head")).forEach(head::setValue);
        if (map.get("body") instanceof List) {
            for (Object item : (List<Object>) map.get("body")) {
                DataRow row = new DataRow(this);
                ((Map<String, Object>) item).forEach(row::setValue);
                records.add(row);
            }
        }
        first();
        return this;
    }

    @Override
    public String toString() {
        return json();
    }

    /** Moves to the one record with the values; false when there is none or more than one. */
    public boolean locateOnlyOne(String fieldCodes, Object... values) {
        int found = 0, at = 0;
        int save = recNo();
        for (int i = 1; i <= size(); i++) {
            setRecNo(i);
            boolean match = true;
            String[] fields = fieldCodes.split(";");
            for (int j = 0; j < fields.length; j++)
                if (!java.util.Objects.equals(String.valueOf(current().getValue(fields[j])), String.valueOf(values[j])))
                    match = false;
            if (match) {
                found++;
                at = i;
            }
        }
        setRecNo(found == 1 ? at : save);
        return found == 1;
    }

    /** The records' values of one field keyed by those of another. */
    public java.util.Map<String, String> toMap(String keyField, String valueField) {
        java.util.Map<String, String> items = new java.util.LinkedHashMap<>();
        for (DataRow row : records())
            items.put(row.getString(keyField), row.getString(valueField));
        return items;
    }

    public java.math.BigDecimal getBigDecimal(String field) {
        return java.math.BigDecimal.valueOf(getDouble(field));
    }

    /** The number of the current record rounded to the given scale (negative for decimals). */
    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }
}
