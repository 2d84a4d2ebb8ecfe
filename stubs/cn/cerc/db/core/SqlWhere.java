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
        refreshParent();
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
            refreshParent();
            return this;
        }
        List<String> list = new ArrayList<>();
        for (Object value : values)
            list.add(BuildWhere.quote(value));
        items.add(field + " in (" + String.join(",", list) + ")");
        refreshParent();
        return this;
    }

    public SqlText build() {
        if (!items.isEmpty())
            sqlText.add("where " + String.join(" and ", items));
        return sqlText;
    }

    /** How like() places the value: All matches it anywhere in the field, Left and Right put the
     * wildcard on that side only (Right: value%). */
    public enum LinkOptionEnum {
        All, Left, Right
    }

    private SqlWhere parent;
    private int parentIndex;

    public SqlWhere between(String field, Object from, Object to) {
        Object end = to instanceof FastDate ? ((Datetime) to).toDayEnd() : to;
        items.add(String.format("%s between %s and %s", field, BuildWhere.quote(from), BuildWhere.quote(end)));
        refreshParent();
        return this;
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = switch (option) {
            case All -> "%" + value + "%";
            case Left -> "%" + value;
            case Right -> value + "%";
        };
        items.add(field + " like " + BuildWhere.quote(text));
        refreshParent();
        return this;
    }

    /** The conditions that follow are joined to the earlier ones with and. */
    public SqlWhere AND() {
        return this;
    }

    /** A group, joined to this where clause with and, whose own conditions are joined with or. */
    public SqlWhere or() {
        SqlWhere group = new SqlWhere(sqlText);
        group.parent = this;
        group.parentIndex = items.size();
        items.add("1=1");
        return group;
    }

    private void refreshParent() {
        if (parent != null) {
            parent.items.set(parentIndex, "(" + String.join(" or ", items) + ")");
            parent.refreshParent();
        }
    }

    /** A where clause for a command that reads the table of the entity class. */
    public static SqlWhere create(IHandle handle, Class<?> clazz) {
        javax.persistence.Table table = clazz.getAnnotation(javax.persistence.Table.class);
        SqlText sql = new SqlText();
        sql.add("select * from %s", table != null ? table.name() : clazz.getSimpleName());
        return new SqlWhere(sql);
    }

    private DataRow values;

    public SqlWhere(SqlText sqlText, DataRow values) {
        this(sqlText);
        this.values = values;
    }

    /** The field equals the value of the same field in the record given to addWhere; skipped when it has none. */
    public SqlWhere eq(String field) {
        if (values == null || !values.hasValue(field))
            return this;
        return eq(field, values.getValue(field));
    }

    /** A where clause for a command that reads the table of the entity class. */
    public static SqlWhere create(Class<?> clazz) {
        return create(null, clazz);
    }
}
