// Stand-in for the framework's EntityOne, written from this module's calls: one record of an
// entity's table, found by its key values or by conditions, read, updated, inserted or deleted.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class EntityOne<T> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final MysqlQuery query;

    private EntityOne(IHandle handle, Class<T> clazz, MysqlQuery query) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
        this.query = query;
        query.open();
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        return new EntityOne<>(handle, clazz, helper.query(handle, (Object[]) values));
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> condition) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", helper.table());
        SqlWhere where = query.addWhere();
        if (helper.corpNo())
            where.eq(helper.keyFields()[0], handle.getCorpNo());
        condition.accept(where);
        where.build();
        return new EntityOne<>(handle, clazz, query);
    }

    public boolean isPresent() {
        return !query.eof();
    }

    public boolean isEmpty() {
        return query.eof();
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<X> supplier) throws X {
        if (query.eof())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<X> supplier) throws X {
        if (!query.eof())
            throw supplier.get();
        return this;
    }

    public T get() {
        if (query.eof())
            return null;
        T entity = helper.toEntity(query.current());
        if (entity instanceof CustomEntity)
            ((CustomEntity) entity).setPoster(() -> write(entity));
        return entity;
    }

    public DataSet dataSet() {
        return query;
    }

    public T current() {
        return get();
    }

    private void write(T entity) {
        query.edit();
        if (entity instanceof CustomEntity)
            ((CustomEntity) entity).onUpdatePost(handle);
        helper.toRow(entity, query.current());
        query.post();
    }

    /** Changes the record, when there is one, and writes it back. */
    public EntityOne<T> update(Consumer<T> action) {
        if (query.eof())
            return this;
        T entity = get();
        action.accept(entity);
        write(entity);
        return this;
    }

    /** Inserts a record filled by the action when there is none. */
    public T orElseInsert(Consumer<T> action) {
        if (!query.eof())
            return get();
        T entity = helper.newEntity();
        action.accept(entity);
        if (entity instanceof CustomEntity)
            ((CustomEntity) entity).onInsertPost(handle);
        query.append();
        helper.toRow(entity, query.current());
        if (query.current().getValue("UID_") == null)
            query.current().delete("UID_");
        query.post();
        return get();
    }

    public EntityOne<T> delete() {
        if (!query.eof())
            query.delete();
        return this;
    }
}
