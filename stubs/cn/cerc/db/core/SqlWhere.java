// Stand-in for the framework's SqlWhere, written from this module's calls: the conditions of a
// command's where clause, appended to its SqlText by build().
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlWhere {
    private final SqlText sqlText;
    private final List<String> items = new ArrayList<>();

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    private SqlWhere add(String field, String operator, Object value) {
        items.add(field + operator + BuildWhere.quote(value));
        return this;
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
            items.add("1=0");
            return this;
        }
        List<String> list = new ArrayList<>();
        for (Object value : values)
            list.add(BuildWhere.quote(value));
        items.add(field + " in (" + String.join(",", list) + ")");
        return this;
    }

    public SqlText build() {
        if (!items.isEmpty())
            sqlText.add("where " + String.join(" and ", items));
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
        items.add(field + " like " + BuildWhere.quote(text));
        return this;
    }

    /** A where clause for a command that reads the table of the entity class. */
    public static SqlWhere create(IHandle handle, Class<?> clazz) {
        javax.persistence.Table table = clazz.getAnnotation(javax.persistence.Table.class);
        SqlText sql = new SqlText();
        sql.add("select * from %s", table != null ? table.name() : clazz.getSimpleName());
        return new SqlWhere(sql);
    }

    public SqlWhere between(String field, Object from, Object to) {
        items.add(field + " between " + BuildWhere.quote(from) + " and " + BuildWhere.quote(to));
        return this;
    }
}
