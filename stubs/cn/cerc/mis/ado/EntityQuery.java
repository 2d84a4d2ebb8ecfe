// Stand-in for the framework's EntityQuery, written from this module's calls: reads entities by
// their key fields, by conditions, or by a command.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.Optional;
import java.util.function.Consumer;

public class EntityQuery {

    public static <T> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }

    public static <T> Optional<T> findOne(IHandle handle, Class<T> clazz, Object... values) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = helper.query(handle, values);
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? Optional.empty() : Optional.of(helper.toEntity(query.current()));
    }

    /** The entities whose key fields start with the values (e.g. the lines of one document), in record order. */
    public static <T> Many<T> findMany(IHandle handle, Class<T> clazz, Object... values) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        return toSet(helper, helper.query(handle, values));
    }

    /** The entities that meet the conditions the consumer adds. */
    public static <T> Many<T> findMany(IHandle handle, Class<T> clazz,
            java.util.function.Consumer<cn.cerc.db.core.SqlWhere> consumer) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        return toSet(helper, helper.query(handle, consumer));
    }

    private static <T> Many<T> toSet(EntityHelper<T> helper, MysqlQuery query) {
        if (helper.hasField("UID_"))
            query.add("order by UID_");
        query.openReadonly();
        Many<T> result = new Many<>();
        for (cn.cerc.db.core.DataRow row : query)
            result.add(helper.toEntity(row));
        return result;
    }

    /** The entities of the rows that the command reads, in its order. */
    public static <T> Many<T> findMany(IHandle handle, Class<T> clazz, cn.cerc.db.core.SqlText sqlText) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add(sqlText.text());
        query.openReadonly();
        Many<T> result = new Many<>();
        for (cn.cerc.db.core.DataRow row : query)
            result.add(helper.toEntity(row));
        return result;
    }

    /** The records of the entity's table (of the corp, when keyed by corp) that meet the conditions. */
    public static <T> DataSet findDataSet(IHandle handle, Class<T> clazz, Consumer<SqlWhere> conditions) {
        MysqlQuery query = new EntityHelper<>(clazz).query(handle, conditions);
        query.openReadonly();
        return query;
    }

    /**
     * The entities a findMany reads, in record order: callers take them as a set or as a list, so
     * the result is both.
     */
    public static class Many<T> extends java.util.ArrayList<T> implements java.util.Set<T> {
    }
}
