// Stand-in for the framework's EntityQuery, written from this module's calls: reads entities by
// their key fields.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.Optional;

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

    /** The entities with the key values, in the order of their records. */
    public static <T> java.util.Set<T> findMany(IHandle handle, Class<T> clazz, Object... values) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        return toSet(helper, helper.query(handle, values));
    }

    /** The entities that meet the conditions the consumer adds. */
    public static <T> java.util.Set<T> findMany(IHandle handle, Class<T> clazz,
            java.util.function.Consumer<cn.cerc.db.core.SqlWhere> consumer) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        return toSet(helper, helper.query(handle, consumer));
    }

    private static <T> java.util.Set<T> toSet(EntityHelper<T> helper, MysqlQuery query) {
        if (helper.hasField("UID_"))
            query.add("order by UID_");
        query.openReadonly();
        java.util.Set<T> result = new java.util.LinkedHashSet<>();
        for (cn.cerc.db.core.DataRow row : query)
            result.add(helper.toEntity(row));
        return result;
    }

    /** The entities of the rows that the command reads. */
    public static <T> java.util.List<T> findMany(IHandle handle, Class<T> clazz, cn.cerc.db.core.SqlText sqlText) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add(sqlText.text());
        query.openReadonly();
        java.util.List<T> result = new java.util.ArrayList<>();
        for (cn.cerc.db.core.DataRow row : query)
            result.add(helper.toEntity(row));
        return result;
    }
}
