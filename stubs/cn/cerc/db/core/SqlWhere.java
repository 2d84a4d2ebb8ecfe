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

    /** field like value: All contains it, Left ends with it, Right starts with it. */
    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        if (option == LinkOptionEnum.All || option == LinkOptionEnum.Left)
            text = "%" + text;
        if (option == LinkOptionEnum.All || option == LinkOptionEnum.Right)
            text = text + "%";
        return add(field, " like ", text);
    }

    public SqlWhere between(String field, Object from, Object to) {
        items.add(field + " between " + BuildWhere.quote(from) + " and " + BuildWhere.quote(to));
        return this;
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

    /** A select of the entity's table, with its corp key (when keyed by corp) and the given key values. */
    public static SqlWhere create(IHandle handle, Class<?> clazz, String... values) {
        cn.cerc.mis.ado.EntityHelper<?> helper = new cn.cerc.mis.ado.EntityHelper<>(clazz);
        SqlWhere where = new SqlWhere(new SqlText().add("select * from " + helper.table()));
        String[] keys = helper.keyFields();
        int offset = 0;
        if (helper.corpNo() && keys.length > 0) {
            where.eq(keys[0], handle.getCorpNo());
            offset = 1;
        }
        for (int i = 0; i < values.length && i + offset < keys.length; i++)
            where.eq(keys[i + offset], values[i]);
        return where;
    }
}
