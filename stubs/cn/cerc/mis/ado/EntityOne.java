// Stand-in for the framework's EntityOne, written from this module's calls: the one record of an
// entity's table found by its keys (or by conditions), read and written as the entity.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class EntityOne<T> extends EntityHome<T> {

    private EntityOne(IHandle handle, Class<T> clazz, cn.cerc.db.mysql.MysqlQuery query) {
        super(handle, clazz, query);
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        return new EntityOne<>(handle, clazz, new EntityHelper<>(clazz).query(handle, (Object[]) values));
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityOne<>(handle, clazz, new EntityHelper<>(clazz).query(handle, consumer));
    }

    public boolean isPresent() {
        return !entities.isEmpty();
    }

    public boolean isEmpty() {
        return entities.isEmpty();
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    /** The entity, or null when there is none. */
    public T get() {
        return entities.isEmpty() ? null : entities.get(0);
    }

    /** The record of the entity. */
    public DataRow current() {
        query.first();
        return query.current();
    }

    /** Inserts a new entity, filled by the consumer, when there is none. */
    public EntityOne<T> orElseInsert(Consumer<T> consumer) {
        if (isEmpty()) {
            T entity = newEntity();
            consumer.accept(entity);
            write(entity);
        }
        return this;
    }

    /** Changes the entity by the consumer and writes it back. */
    public EntityOne<T> update(Consumer<T> consumer) {
        T entity = get();
        if (entity != null) {
            consumer.accept(entity);
            write(entity);
        }
        return this;
    }

    public EntityOne<T> post(T entity) {
        write(entity);
        return this;
    }
}
