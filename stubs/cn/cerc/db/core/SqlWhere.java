// Stand-in for the framework's SqlWhere, written from this module's calls: the conditions of a
// command's where clause, appended to its SqlText by build().
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlWhere {
    private final SqlText sqlText;
    private final List<Object> items = new ArrayList<>();
    private final List<String> links = new ArrayList<>();
    private String nextLink = " and ";
    private DataRow dataRow;

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    private SqlWhere add(String field, String operator, Object value) {
        return addItem(field + operator + BuildWhere.quote(value));
    }

    /** A condition, joined to the ones before it by "and", or by "or" right after or(). */
    private SqlWhere addItem(Object item) {
        items.add(item);
        links.add(nextLink);
        nextLink = " and ";
        return this;
    }

    private String text() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0)
                sb.append(links.get(i));
            Object item = items.get(i);
            if (item instanceof SqlWhere && ((SqlWhere) item).items.isEmpty())
                item = "1=1";
            sb.append(item instanceof SqlWhere ? "(" + ((SqlWhere) item).text() + ")" : item);
        }
        return sb.toString();
    }

    public SqlWhere eq(String field, Object value) {
        return add(field, "=", value);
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
        if (!items.isEmpty())
            sqlText.add("where " + text());
        return sqlText;
    }

    public enum LinkOptionEnum {
        All, Left, Right
    }

    /** field like value, with the wildcard on the side(s) the option names (Right: value%). */
    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = switch (option) {
            case All -> "%" + value + "%";
            case Left -> "%" + value;
            case Right -> value + "%";
        };
        return addItem(field + " like " + BuildWhere.quote(text));
    }

    /** A where clause for a command that reads the table of the entity class. */
    public static SqlWhere create(IHandle handle, Class<?> clazz) {
        javax.persistence.Table table = clazz.getAnnotation(javax.persistence.Table.class);
        SqlText sql = new SqlText();
        sql.add("select * from %s", table != null ? table.name() : clazz.getSimpleName());
        return new SqlWhere(sql);
    }

    /** The record whose values eq(field) takes. */
    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    /** field = the value of the same name (after any "alias.") in the data row; none when it has none. */
    public SqlWhere eq(String field) {
        String name = field.substring(field.indexOf('.') + 1);
        if (dataRow == null || !dataRow.hasValue(name))
            return this;
        return eq(field, dataRow.getValue(name));
    }

    public SqlWhere between(String field, Object from, Object to) {
        return addItem(field + " between " + BuildWhere.quote(from) + " and " + BuildWhere.quote(to));
    }

    /** The next condition is joined by "or". */
    public SqlWhere or() {
        nextLink = " or ";
        return this;
    }

    /** A group of conditions in brackets, joined to the others by "and"; returns the group. */
    public SqlWhere AND() {
        SqlWhere group = new SqlWhere(null);
        addItem(group);
        return group;
    }
}
