// Stand-in for the framework's SqlWhere, written from this module's calls: the conditions of a
// command's where clause, appended to its SqlText by build(). Conditions are joined by "and", or by
// "or" after or(); AND() opens a group in brackets; a one-argument condition takes its value from
// the record given (by the name after the alias) and is left out when the record has none.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlWhere {
    private final SqlText sqlText;
    private final List<Object> items = new ArrayList<>();
    private final List<String> links = new ArrayList<>();
    private DataRow dataRow;
    private boolean nextOr;

    public enum LinkOptionEnum {
        All, Left, Right
    }

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    public SqlWhere(SqlText sqlText, DataRow dataRow) {
        this.sqlText = sqlText;
        this.dataRow = dataRow;
    }

    private SqlWhere addItem(Object item) {
        links.add(nextOr ? " or " : " and ");
        items.add(item);
        nextOr = false;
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

    public SqlWhere between(String field, Object from, Object to) {
        return addItem(field + " between " + BuildWhere.quote(String.valueOf(from)) + " and "
                + BuildWhere.quote(String.valueOf(to)));
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = switch (option) {
            case Left -> "%" + value;
            case Right -> value + "%";
            default -> "%" + value + "%";
        };
        return add(field, " like ", text);
    }

    public SqlWhere in(String field, Collection<?> values) {
        if (values.isEmpty())
            return addItem("1=0");
        List<String> list = new ArrayList<>();
        for (Object value : values)
            list.add(BuildWhere.quote(value));
        return addItem(field + " in (" + String.join(",", list) + ")");
    }

    /** The next condition is joined by "or". */
    public SqlWhere or() {
        nextOr = true;
        return this;
    }

    /** A group of conditions in brackets, joined to this one by "and". */
    public SqlWhere AND() {
        SqlWhere group = new SqlWhere(sqlText, dataRow);
        addItem(group);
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

    public SqlText build() {
        String text = text();
        if (!text.isEmpty())
            sqlText.add("where " + text);
        return sqlText;
    }
}
