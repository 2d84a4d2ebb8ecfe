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
    private String link = " and ";
    private DataRow dataRow;

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    private SqlWhere add(String field, String operator, Object value) {
        return addItem(field + operator + BuildWhere.quote(value));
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
        if (values.isEmpty()) {
            addItem("1=0");
            return this;
        }
        List<String> list = new ArrayList<>();
        for (Object value : values)
            list.add(BuildWhere.quote(value));
        addItem(field + " in (" + String.join(",", list) + ")");
        return this;
    }

    public SqlText build() {
        String text = text();
        if (!text.isEmpty())
            sqlText.add("where " + text);
        return sqlText;
    }

    /** How like() matches: the value anywhere, at the start (Right: value%) or at the end. */
    public enum LinkOptionEnum {
        All, Left, Right
    }

    private SqlWhere addItem(Object item) {
        items.add(item);
        links.add(link);
        return this;
    }

    /** The conditions joined by and / or, without "where"; "" when there is none. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String text = item instanceof SqlWhere ? ((SqlWhere) item).text() : item.toString();
            if (text.isEmpty())
                continue;
            if (item instanceof SqlWhere)
                text = "(" + text + ")";
            if (sb.length() > 0)
                sb.append(links.get(i));
            sb.append(text);
        }
        return sb.toString();
    }

    /** The record whose values eq(field) takes. */
    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    /** field = the value of the record set by setDataRow (named without a table alias), when it has one. */
    public SqlWhere eq(String field) {
        String name = field.contains(".") ? field.substring(field.indexOf('.') + 1) : field;
        if (dataRow != null && dataRow.hasValue(name))
            eq(field, dataRow.getValue(name));
        return this;
    }

    public SqlWhere between(String field, Object from, Object to) {
        return addItem(field + " between " + BuildWhere.quote(from) + " and " + BuildWhere.quote(to));
    }

    public SqlWhere like(String field, String value) {
        return like(field, value, LinkOptionEnum.All);
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = value == null ? "" : value;
        switch (option) {
            case Right:
                text = text + "%";
                break;
            case Left:
                text = "%" + text;
                break;
            default:
                text = "%" + text + "%";
        }
        return addItem(field + " like " + BuildWhere.quote(text));
    }

    /** field is null (true) or is not null (false). */
    public SqlWhere isNull(String field, boolean isNull) {
        return addItem(field + (isNull ? " is null" : " is not null"));
    }

    /** A group of conditions, joined to these by and, written in brackets. */
    public SqlWhere AND() {
        SqlWhere child = new SqlWhere(sqlText);
        child.dataRow = dataRow;
        addItem(child);
        return child;
    }

    /** The conditions added after this are joined by or. */
    public SqlWhere or() {
        this.link = " or ";
        return this;
    }
}
