// Stand-in for the framework's EntityQuery, written from this module's calls: reads entities by
// their key fields.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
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

    /** The entities with the given key values (corp first, when keyed by corp), in their order. */
    public static <T> Set<T> findMany(IHandle handle, Class<T> clazz, Object... values) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = helper.query(handle, values);
        query.openReadonly();
        Set<T> result = new LinkedHashSet<>();
        while (query.fetch())
            result.add(helper.toEntity(query.current()));
        return result;
    }

    /** The records of the entity's table (of the corp, when keyed by corp) that meet the conditions. */
    public static <T> DataSet findDataSet(IHandle handle, Class<T> clazz, Consumer<SqlWhere> conditions) {
        MysqlQuery query = whereQuery(handle, clazz, conditions);
        query.openReadonly();
        return query;
    }

    static <T> MysqlQuery whereQuery(IHandle handle, Class<T> clazz, Consumer<SqlWhere> conditions) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", helper.table());
        SqlWhere where = query.addWhere();
        if (helper.corpNo() && helper.keyFields().length > 0)
            where.eq(helper.keyFields()[0], handle.getCorpNo());
        SqlWhere group = where.AND();
        conditions.accept(group);
        where.build();
        return query;
    }
}
