// Stand-in for the framework's SqlWhere, written from this module's calls: the conditions of a
// command's where clause, appended to its SqlText by build(). Conditions are joined by "and", or by
// "or" once or() is called (for the rest of that clause or group); AND() opens a group in brackets
// joined by "and"; a one-argument condition takes its value from the record given (by the name
// after the alias) and is left out when the record has none.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlWhere {
    private final SqlText sqlText;
    private final List<Object> items = new ArrayList<>();

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    public SqlWhere(SqlText sqlText, DataRow dataRow) {
        this.sqlText = sqlText;
        this.dataRow = dataRow;
    }

    private SqlWhere addItem(Object item) {
        links.add(linkOr ? " or " : " and ");
        items.add(item);
        return this;
    }

    private SqlWhere add(String field, String operator, Object value) {
        return addItem(field + operator + BuildWhere.quote(value));
    }

    public SqlWhere eq(String field, Object value) {
        return add(field, "=", value);
    }

    /** Equal to the record's value of the field, when it has one. */
    public SqlWhere eq(String field) {
        String name = field.substring(field.indexOf('.') + 1);
        if (dataRow != null && dataRow.hasValue(name))
            add(field, "=", dataRow.getValue(name));
        return this;
    }

    public SqlWhere neq(String field, Object value) {
        return add(field, "<>", value);
    }

    public SqlWhere gt(String field, Object value) {
        return add(field, ">", value);
    }

    public SqlWhere in(String field, Collection<?> values) {
        if (values.isEmpty())
            return addItem("1=0");
        List<String> list = new ArrayList<>();
        for (Object value : values)
            list.add(BuildWhere.quote(value));
        return addItem(field + " in (" + String.join(",", list) + ")");
    }

    public SqlText build() {
        String text = text();
        if (!text.isEmpty())
            sqlText.add("where " + text);
        return sqlText;
    }

    public SqlText sqlText() {
        return sqlText;
    }

    private final List<String> links = new ArrayList<>();

    private DataRow dataRow;

    private boolean linkOr;

    /** How like() places the value: All matches it anywhere in the field, Left and Right put the
     * wildcard on that side only (Right: value%). */
    public enum LinkOptionEnum {
        All, Left, Right
    }

    public SqlWhere between(String field, Object from, Object to) {
        Object end = to instanceof FastDate ? ((Datetime) to).toDayEnd() : to;
        return addItem(String.format("%s between %s and %s", field, BuildWhere.quote(from), BuildWhere.quote(end)));
    }

    /** The record whose values the one-argument conditions take. */
    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    /** field is null (true) or is not null (false). */
    public SqlWhere isNull(String field, boolean isNull) {
        return addItem(field + (isNull ? " is null" : " is not null"));
    }

    public SqlWhere like(String field, String value) {
        return like(field, value, LinkOptionEnum.All);
    }

    /**
     * field like value: All contains it, Left ends with it, Right starts with it; a % or _ in the value is
     * a wildcard too (callers turn the spaces of a search text into %).
     */
    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        if (value == null)
            value = "";
        String text = switch (option) {
            case Left -> "%" + value;
            case Right -> value + "%";
            default -> "%" + value + "%";
        };
        return add(field, " like ", text);
    }

    public SqlWhere gte(String field, Object value) {
        return add(field, ">=", value);
    }

    public SqlWhere lte(String field, Object value) {
        return add(field, "<=", value);
    }

    public SqlWhere lt(String field, Object value) {
        return add(field, "<", value);
    }

    /** A group of conditions in brackets, joined to this one by "and". */
    public SqlWhere AND() {
        SqlWhere group = new SqlWhere(sqlText, dataRow);
        links.add(" and ");
        items.add(group);
        return group;
    }

    public String text() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String text = item instanceof SqlWhere ? ((SqlWhere) item).text() : item.toString();
            if (text.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append(links.get(i));
            sb.append(item instanceof SqlWhere ? "(" + text + ")" : text);
        }
        return sb.toString();
    }

    /** The conditions that follow in this where clause (or group) are joined by "or". */
    public SqlWhere or() {
        linkOr = true;
        return this;
    }

    /**
     * A where clause for a command that reads the table of the entity class, limited to the session's
     * corp (when keyed by corp) and the given key values.
     */
    public static SqlWhere create(IHandle handle, Class<?> clazz, String... values) {
        cn.cerc.mis.ado.EntityHelper<?> helper = new cn.cerc.mis.ado.EntityHelper<>(clazz);
        SqlWhere where = new SqlWhere(new SqlText().add("select * from " + helper.table()));
        String[] keys = helper.keyFields();
        int offset = 0;
        if (helper.corpNo() && keys.length > 0 && handle != null) {
            where.eq(keys[0], handle.getCorpNo());
            offset = 1;
        }
        for (int i = 0; i < values.length && i + offset < keys.length; i++)
            where.eq(keys[i + offset], values[i]);
        return where;
    }

    /** A where clause for a command that reads the table of the entity class. */
    public static SqlWhere create(Class<?> clazz) {
        return create(null, clazz);
    }
}
