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

    public static <T> EntityMany<T> findMany(IHandle handle, Class<T> clazz, cn.cerc.db.core.SqlText sql) {
        return EntityMany.open(handle, clazz, sql);
    }
}
