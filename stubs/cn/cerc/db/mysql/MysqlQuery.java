// Stand-in for the framework's MysqlQuery, written from this module's calls: runs its SQL on
// MariaDB through JDBC; open() loads the rows, post() and delete() write the changed record back
// to the table named after the first "from" (by UID_ when the table has it). A label repeated in
// the result keeps its first column's value, as JDBC reads a label.
package cn.cerc.db.mysql;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MysqlQuery extends cn.cerc.db.core.SqlQuery {
    private static final Map<String, List<String>> tableColumns = new ConcurrentHashMap<>();
    private static final Pattern FROM = Pattern.compile("\\bfrom\\s+`?(\\w+)`?", Pattern.CASE_INSENSITIVE);
    private final IHandle handle;
    private final SqlText sql = new SqlText();
    private int maximum = -1;
    private String table;

    public MysqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    public MysqlQuery add(String text) {
        sql.add(text);
        return this;
    }

    public MysqlQuery add(String format, Object... args) {
        sql.add(format, args);
        return this;
    }

    public SqlText sql() {
        return sql;
    }

    public String getCommandText() {
        return sql.text();
    }

    public cn.cerc.db.core.SqlWhere addWhere() {
        return new cn.cerc.db.core.SqlWhere(sql);
    }

    public MysqlQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    @Override
    public MysqlQuery clear() {
        super.clear();
        sql.clear();
        table = null;
        return this;
    }

    @Override
    protected boolean isStored() {
        return !readonly();
    }

    public MysqlQuery open() {
        setReadonly(false);
        load();
        return this;
    }

    public MysqlQuery openReadonly() {
        setReadonly(true);
        load();
        return this;
    }

    private void load() {
        String text = sql.text();
        int limit = maximum >= 0 ? maximum : sql.getMaximum();
        if (limit >= 0 && !text.toLowerCase().matches("(?s).*\\blimit\\s+\\d+\\s*$"))
            text = text + " limit " + limit;
        Matcher m = FROM.matcher(text);
        table = m.find() ? m.group(1) : null;
        records().clear();
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(text)) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                fields().add(meta.getColumnLabel(i));
            while (rs.next()) {
                DataRow row = new DataRow(this);
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    if (!row.exists(meta.getColumnLabel(i)))
                        row.setValue(meta.getColumnLabel(i), rs.getObject(i));
                records().add(row);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + text, e);
        }
        first();
    }

    private Connection connection() {
        return handle.getSession().getConnection();
    }

    private List<String> columns() throws SQLException {
        if (table == null)
            throw new SQLException("no table to write: " + sql.text());
        List<String> result = tableColumns.get(table.toLowerCase());
        if (result == null) {
            result = new ArrayList<>();
            try (Statement st = connection().createStatement();
                 ResultSet rs = st.executeQuery("select * from " + table + " limit 0")) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    result.add(meta.getColumnName(i));
            }
            tableColumns.put(table.toLowerCase(), result);
        }
        return result;
    }

    static Object toJdbc(Object value) {
        if (value instanceof FastDate)
            return java.sql.Date.valueOf(((FastDate) value).asLocalDateTime().toLocalDate());
        if (value instanceof Datetime)
            return java.sql.Timestamp.valueOf(((Datetime) value).asLocalDateTime());
        if (value instanceof Enum)
            return ((Enum<?>) value).ordinal();
        if (value instanceof java.util.Collection || value instanceof Map)
            return value.toString();
        return value;
    }

    @Override
    protected void onPost(DataRow row) {
        try {
            List<String> columns = columns();
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            if (row.state() == DataRow.RowState.Insert) {
                for (String column : columns) {
                    // UID_ is the table's auto-increment key: a new record gets a new one, also when it
                    // was copied from another record (SvrMrpBomDetail.copy)
                    if (row.exists(column) && !"UID_".equals(column)) {
                        names.add(column);
                        values.add(toJdbc(row.getValue(column)));
                    }
                }
                String cmd = String.format("insert into %s (%s) values (%s)", table, String.join(",", names),
                        String.join(",", java.util.Collections.nCopies(names.size(), "?")));
                try (PreparedStatement ps = connection().prepareStatement(cmd, Statement.RETURN_GENERATED_KEYS)) {
                    for (int i = 0; i < values.size(); i++)
                        ps.setObject(i + 1, values.get(i));
                    ps.executeUpdate();
                    if (columns.contains("UID_")) {
                        try (ResultSet keys = ps.getGeneratedKeys()) {
                            if (keys.next())
                                row.setValue("UID_", keys.getLong(1));
                        }
                    }
                }
            } else {
                Map<String, Object> original = row.original();
                for (String column : columns) {
                    if (row.exists(column) && !"UID_".equals(column)) {
                        names.add(column + "=?");
                        values.add(toJdbc(row.getValue(column)));
                    }
                }
                if (names.isEmpty())
                    return;
                StringBuilder cmd = new StringBuilder(String.format("update %s set %s", table, String.join(",", names)));
                whereOf(original != null ? original : row.items(), columns, cmd, values);
                execute(cmd.toString(), values);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected void onDelete(DataRow row) {
        try {
            List<String> columns = columns();
            List<Object> values = new ArrayList<>();
            StringBuilder cmd = new StringBuilder("delete from " + table);
            whereOf(row.original() != null ? row.original() : row.items(), columns, cmd, values);
            execute(cmd.toString(), values);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private void whereOf(Map<String, Object> keyValues, List<String> columns, StringBuilder cmd, List<Object> values)
            throws SQLException {
        List<String> where = new ArrayList<>();
        if (columns.contains("UID_") && keyValues.get("UID_") != null) {
            where.add("UID_=?");
            values.add(keyValues.get("UID_"));
        } else {
            for (String column : columns) {
                if (keyValues.containsKey(column) && keyValues.get(column) != null) {
                    where.add(column + "=?");
                    values.add(toJdbc(keyValues.get(column)));
                }
            }
        }
        if (where.isEmpty())
            throw new SQLException("no key to find the record of " + table);
        cmd.append(" where ").append(String.join(" and ", where));
    }

    private void execute(String cmd, List<Object> values) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(cmd)) {
            for (int i = 0; i < values.size(); i++)
                ps.setObject(i + 1, values.get(i));
            ps.executeUpdate();
        }
    }

    private boolean batchSave;

    /** With batch save on, the framework writes the changes at save(); here each post() writes its
     * record at once (inside the caller's transaction), and save() writes the records still being
     * edited (appended or changed but not posted). */
    public MysqlQuery setBatchSave(boolean batchSave) {
        this.batchSave = batchSave;
        return this;
    }

    public boolean isBatchSave() {
        return batchSave;
    }

    public MysqlQuery save() {
        int recNo = recNo();
        for (int i = 0; i < size(); i++) {
            DataRow row = records().get(i);
            if (row.state() != DataRow.RowState.None) {
                setRecNo(i + 1);
                post();
            }
        }
        setRecNo(recNo);
        return this;
    }

    public String getCorpNo() {
        return handle.getCorpNo();
    }

    /** A where clause whose one-argument conditions take their values from the record. */
    public cn.cerc.db.core.SqlWhere addWhere(DataRow dataRow) {
        return new cn.cerc.db.core.SqlWhere(sql, dataRow);
    }
}
