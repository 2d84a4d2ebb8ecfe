// Stand-in for the framework's EntityOne, written from this module's calls: one record of an
// entity's table, found by its key fields (or by conditions), read as the entity and written back.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.Map;
import java.util.function.Consumer;

public class EntityOne<T> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final MysqlQuery query;

    private EntityOne(IHandle handle, Class<T> clazz, MysqlQuery query) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
        this.query = query;
    }

    /** The record with the key values (after the corp's, when the entity is keyed by corp). */
    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = helper.query(handle, (Object[]) values);
        query.open();
        return new EntityOne<>(handle, clazz, query);
    }

    /** The record of the corp that the conditions find. */
    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> conditions) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", helper.table());
        SqlWhere where = query.addWhere();
        if (helper.corpNo() && helper.keyFields().length > 0)
            where.eq(helper.keyFields()[0], handle.getCorpNo());
        conditions.accept(where);
        where.build();
        query.open();
        return new EntityOne<>(handle, clazz, query);
    }

    public boolean isEmpty() {
        return query.eof();
    }

    public T get() {
        return isEmpty() ? null : helper.toEntity(query.current());
    }

    /** Writes the entity: a new record when it was not found, else the record found. */
    public EntityOne<T> post(T entity) {
        if (isEmpty()) {
            if (entity instanceof CustomEntity)
                ((CustomEntity) entity).onInsertPost(handle);
            query.append();
        } else {
            if (entity instanceof CustomEntity)
                ((CustomEntity) entity).onUpdatePost(handle);
            query.edit();
        }
        DataRow values = new DataRow();
        helper.toRow(entity, values);
        for (Map.Entry<String, Object> item : values.items().entrySet())
            if (item.getValue() != null)
                query.setValue(item.getKey(), item.getValue());
        query.post();
        return this;
    }
}
