/*
 * Runs parameterised SQL on the handle's session connection. open copies a result into a new
 * DataSet positioned on its first row, and exec returns the update count. Both methods bind their
 * values through prepare, and both wrap an SQLException in an unchecked RuntimeException that
 * keeps the original as its cause.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 以参数方式执行 SQL（值不拼入语句）
 */
public class ParamQuery {

    public static DataSet open(IHandle handle, String sql, Object... params) {
        DataSet dataSet = new DataSet();
        // The statement and the result set close on exit; the connection belongs to the session
        // and is left open.
        try (PreparedStatement ps = prepare(handle, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                DataRow row = dataSet.createDataRow();
                // Values are keyed by column label, so an alias such as "p.Name_ as HrName_"
                // becomes the field name.
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    row.setValue(meta.getColumnLabel(i), rs.getObject(i));
                row.setState(DataRow.RowState.None);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // first() moves to the first record; with no rows eof() is true, which UserList and
        // PartInfoImage test before reading.
        return dataSet.first();
    }

    public static int exec(IHandle handle, String sql, Object... params) {
        try (PreparedStatement ps = prepare(handle, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(IHandle handle, String sql, Object... params) throws SQLException {
        PreparedStatement ps = handle.getSession().getConnection().prepareStatement(sql);
        // JDBC numbers parameters from 1, so params[0] binds to the first ?; the number of values
        // must match the number of placeholders.
        for (int i = 0; i < params.length; i++)
            ps.setObject(i + 1, params[i]);
        return ps;
    }
}
