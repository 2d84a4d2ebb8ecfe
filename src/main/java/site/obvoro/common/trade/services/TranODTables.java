/*
 * Helpers for writing order rows. columns lists a table's column names from information_schema for
 * the current database. insert builds an INSERT from only those row fields that match one of those
 * columns, so callers pass it the list from columns. open forwards straight to ParamQuery.open.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.ParamQuery;

/**
 * 订单（OrdH、OrdB）的写入：只写入表中有的栏位
 */
class TranODTables {

    /**
     * The table name is lowercased for the lookup, and a table with no match gives an empty list.
     */
    static List<String> columns(IHandle handle, String table) {
        List<String> result = new ArrayList<>();
        for (DataRow row : ParamQuery.open(handle, "select column_name as Name_ from information_schema.columns"
                + " where table_schema=database() and table_name=?", table.toLowerCase()))
            result.add(row.getString("Name_"));
        return result;
    }

    static void insert(IHandle handle, String table, List<String> columns, DataRow row) {
        List<String> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String field : row.fields().names()) {
            // UID_ is always left out, and matching ignores case, so a field Num_ is kept when the
            // column is num_.
            if ("UID_".equalsIgnoreCase(field) || !containsIgnoreCase(columns, field))
                continue;
            fields.add(field);
            Object value = row.getValue(field);
            // Booleans and numbers keep their type, other non-null values such as a Datetime are
            // bound as their toString text, and null stays null.
            values.add(value == null ? null : value instanceof Boolean || value instanceof Number ? value : value.toString());
        }
        // One placeholder is made per kept field, e.g. three fields give values (?,?,?), bound in
        // the same order as fields.
        ParamQuery.exec(handle, String.format("insert into %s (%s) values (%s)", table, String.join(",", fields),
                String.join(",", java.util.Collections.nCopies(fields.size(), "?"))), values.toArray());
    }

    static DataSet open(IHandle handle, String sql, Object... params) {
        return ParamQuery.open(handle, sql, params);
    }

    private static boolean containsIgnoreCase(List<String> columns, String field) {
        for (String column : columns)
            if (column.equalsIgnoreCase(field))
                return true;
        return false;
    }
}
