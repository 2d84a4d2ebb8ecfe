/*
 * Reads the target table's column names from information_schema for the current database, keeps
 * the row's fields that match them, and runs a single parameterised insert through ParamQuery.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 新增一笔记录：取记录中属于该表的栏位写入（其余栏位略过），日期以文字写入
 */
public class RowInsert {

    public static void insert(IHandle handle, String table, DataRow row) {
        // Names are compared in lower case on both sides, so a field Code_ matches a column code_.
        DataSet cols = ParamQuery.open(handle, "select column_name as Name_ from information_schema.columns "
                + "where table_schema=database() and lower(table_name)=lower(?)", table);
        Set<String> names = new HashSet<>();
        for (DataRow col : cols)
            names.add(col.getString("Name_").toLowerCase());
        List<String> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String field : row.fields().names()) {
            // UID_ is left out even when the table has such a column.
            if ("UID_".equalsIgnoreCase(field) || !names.contains(field.toLowerCase()))
                continue;
            Object value = row.getValue(field);
            // FastDate and Datetime values are bound as their string form, not as objects.
            if (value instanceof FastDate || value instanceof Datetime)
                value = value.toString();
            fields.add(field);
            values.add(value);
        }
        // Table and field names go into the SQL text and values go through placeholders; fields A_
        // and B_ give "insert into t (A_,B_) values (?,?)". If no field matches, the column list
        // is empty.
        ParamQuery.exec(handle, String.format("insert into %s (%s) values (%s)", table, String.join(",", fields),
                String.join(",", java.util.Collections.nCopies(fields.size(), "?"))), values.toArray());
    }
}
