// Stand-in for the framework's EntityOne, written from this module's calls: one record of an
// entity's table, found by its key fields, that can be read and changed.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class EntityOne<T> {
    private final EntityHelper<T> helper;
    private final MysqlQuery query;

    private EntityOne(IHandle handle, Class<T> clazz, Object... values) {
        this.helper = new EntityHelper<>(clazz);
        this.query = helper.query(handle, values);
        this.query.open();
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityOne<>(handle, clazz, values);
    }

    public boolean isPresent() {
        return !query.eof();
    }

    public boolean isEmpty() {
        return query.eof();
    }

    public T get() {
        return query.eof() ? null : helper.toEntity(query.current());
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<X> supplier) throws X {
        if (query.eof())
            throw supplier.get();
        return this;
    }

    /** Changes the entity and writes the changed fields back to its record. */
    public EntityOne<T> update(Consumer<T> action) {
        T entity = get();
        if (entity == null)
            throw new RuntimeException("no record to update in " + helper.table());
        action.accept(entity);
        query.edit();
        helper.toRow(entity, query.current());
        query.post();
        return this;
    }
}
