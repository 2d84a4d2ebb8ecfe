// Stand-in for the framework's DataRow, written from this module's calls: one in-memory record
// of named values, with typed getters that read what a database or a form left in it.
package cn.cerc.db.core;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class DataRow {
    public enum RowState {
        None, Insert, Update
    }

    private final Map<String, Object> items = new LinkedHashMap<>();
    private final FieldDefs fields;
    private DataSet dataSet;
    private RowState state = RowState.None;
    private Map<String, Object> original;

    public DataRow() {
        this.fields = new FieldDefs();
    }

    public DataRow(DataSet dataSet) {
        this.dataSet = dataSet;
        this.fields = dataSet.fields();
    }

    public static DataRow of(Object... args) {
        DataRow row = new DataRow();
        for (int i = 0; i + 1 < args.length; i += 2)
            row.setValue((String) args[i], args[i + 1]);
        return row;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public FieldDefs fields() {
        return fields;
    }

    public Map<String, Object> items() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public RowState state() {
        return state;
    }

    public void setState(RowState state) {
        if (state == RowState.Update && this.state == RowState.None)
            original = new LinkedHashMap<>(items);
        if (state == RowState.None)
            original = null;
        this.state = state;
    }

    /** The values the record had when editing began (null when it was not edited). */
    public Map<String, Object> original() {
        return original;
    }

    public DataRow setValue(String field, Object value) {
        fields.add(field);
        if (value instanceof java.sql.Timestamp)
            value = new Datetime((java.util.Date) value);
        else if (value instanceof java.sql.Date)
            value = new FastDate(((java.sql.Date) value).toLocalDate());
        else if (value instanceof java.math.BigDecimal)
            value = ((java.math.BigDecimal) value).doubleValue();
        items.put(field, value);
        return this;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public boolean exists(String field) {
        return items.containsKey(field);
    }

    public boolean has(String field) {
        return hasValue(field);
    }

    /** True when the field holds a value that is neither null nor empty text. */
    public boolean hasValue(String field) {
        Object value = items.get(field);
        return value != null && !"".equals(value.toString());
    }

    public boolean isNull(String field) {
        return items.get(field) == null;
    }

    public String getString(String field) {
        Object value = items.get(field);
        if (value == null)
            return "";
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && !Double.isInfinite(d))
                return String.valueOf((long) d);
        }
        return value.toString();
    }

    public String getText(String field) {
        return getString(field);
    }

    public double getDouble(String field) {
        Object value = items.get(field);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value == null || "".equals(value.toString().trim()))
            return 0;
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getInt(String field) {
        return (int) Math.round(getDouble(field));
    }

    public long getLong(String field) {
        return Math.round(getDouble(field));
    }

    public boolean getBoolean(String field) {
        Object value = items.get(field);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        if (value == null)
            return false;
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "on".equalsIgnoreCase(text);
    }

    public Datetime getDatetime(String field) {
        Object value = items.get(field);
        if (value instanceof Datetime)
            return (Datetime) value;
        if (value instanceof java.util.Date)
            return new Datetime((java.util.Date) value);
        return new Datetime(value == null ? "" : value.toString());
    }

    public FastDate getFastDate(String field) {
        Object value = items.get(field);
        if (value instanceof FastDate)
            return (FastDate) value;
        return getDatetime(field).toFastDate();
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        Object value = items.get(field);
        if (value != null && clazz.isInstance(value))
            return clazz.cast(value);
        T[] values = clazz.getEnumConstants();
        String text = value == null ? "" : value.toString();
        for (T item : values)
            if (item.name().equals(text))
                return item;
        return values[Math.max(0, Math.min(getInt(field), values.length - 1))];
    }

    public DataRow copyValues(DataRow source) {
        for (Map.Entry<String, Object> item : source.items.entrySet())
            setValue(item.getKey(), item.getValue());
        return this;
    }

    public DataRow copyValues(DataRow source, String... fields) {
        for (String field : fields)
            setValue(field, source.getValue(field));
        return this;
    }

    public DataRow copyValues(DataRow source, FieldDefs defs) {
        for (FieldMeta meta : defs)
            if (source.exists(meta.code()))
                setValue(meta.code(), source.getValue(meta.code()));
        return this;
    }

    public void delete(String field) {
        items.remove(field);
    }

    public String json() {
        return new Gson().toJson(DataSet.toPlain(items));
    }

    public DataRow setJson(String json) {
        items.clear();
        if (json != null && !json.isBlank()) {
            Map<String, Object> map = new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {
            }.getType());
            map.forEach(this::setValue);
        }
        return this;
    }

    @Override
    public String toString() {
        return json();
    }

    /** The definitions of the record's fields. */
    public FieldDefs getFields() {
        return fields();
    }

    /** The number rounded to the given scale (negative for decimals: -2 keeps two). */
    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    /** An empty record with the fields of the definitions. */
    public DataRow(FieldDefs defs) {
        this.fields = new FieldDefs();
        for (FieldMeta meta : defs)
            this.fields.add(meta.code());
    }

    /** An entity of the class with the record's values, by field name. */
    public <T> T asEntity(Class<T> clazz) {
        return new cn.cerc.mis.ado.EntityHelper<>(clazz).toEntity(this);
    }

    /** Copies the entity's fields into this record. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataRow loadFromEntity(Object entity) {
        new cn.cerc.mis.ado.EntityHelper(entity.getClass()).toRow(entity, this);
        return this;
    }
}
