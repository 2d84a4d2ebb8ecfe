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
        put(field + operator + BuildWhere.quote(value));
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
            put("1=0");
            return this;
        }
        List<String> list = new ArrayList<>();
        for (Object value : values)
            list.add(BuildWhere.quote(value));
        put(field + " in (" + String.join(",", list) + ")");
        return this;
    }

    public SqlText build() {
        closeGroup();
        if (!items.isEmpty())
            sqlText.add("where " + String.join(" and ", items));
        return sqlText;
    }

    /** How a like condition matches: anywhere in the text (All), at its start (Right), at its end (Left). */
    public enum LinkOptionEnum {
        All, Left, Right
    }

    private DataRow dataRow;
    private List<String> group;
    private boolean groupOr;

    /** The values of eq(field) are read from the record. */
    public SqlWhere dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    private void put(String condition) {
        if (group != null)
            group.add(condition);
        else
            items.add(condition);
    }

    private void closeGroup() {
        if (group != null && !group.isEmpty())
            items.add("(" + String.join(groupOr ? " or " : " and ", group) + ")");
        group = null;
    }

    /** The field equals its value in the record; nothing when the record has no value for it. */
    public SqlWhere eq(String field) {
        if (dataRow != null && dataRow.hasValue(field))
            eq(field, dataRow.getValue(field));
        return this;
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = option == LinkOptionEnum.Left ? "%" + value : option == LinkOptionEnum.Right ? value + "%"
                : "%" + value + "%";
        put(field + " like " + BuildWhere.quote(text));
        return this;
    }

    /** Starts a group of conditions, joined to the others by and. */
    public SqlWhere AND() {
        closeGroup();
        group = new ArrayList<>();
        groupOr = false;
        return this;
    }

    /** The conditions of the group are joined by or. */
    public SqlWhere or() {
        groupOr = true;
        return this;
    }

    /** A select of the entity's table, limited to the session's corp and the key values given. */
    public static SqlWhere create(IHandle handle, Class<?> clazz, String[] values) {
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
