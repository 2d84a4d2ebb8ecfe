// Stand-in for the framework's EntityOne, written from this module's calls: the one record of an
// entity's table found by its key fields (or by conditions; it may be missing), read into the
// entity and written back by update/post; orElseInsert adds it when missing.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class EntityOne<T extends CustomEntity> extends EntityHome<T> {

    private EntityOne(IHandle handle, Class<T> clazz, MysqlQuery query) {
        super(handle, clazz, query);
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityOne<>(handle, clazz, new EntityHelper<>(clazz).query(handle, values));
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityOne<>(handle, clazz, new EntityHelper<>(clazz).query(handle, consumer));
    }

    public boolean isPresent() {
        return !entities.isEmpty();
    }

    public boolean isEmpty() {
        return entities.isEmpty();
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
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

    /** Inserts the record, filled by the action, when there is none. */
    public EntityOne<T> orElseInsert(Consumer<T> action) {
        if (isEmpty()) {
            T entity = newEntity();
            action.accept(entity);
            write(entity);
        }
        return this;
    }

    /** Changes the entity by the action and writes it back; there must be one. */
    public EntityOne<T> update(Consumer<T> action) {
        T entity = get();
        if (entity == null)
            throw new RuntimeException("no record to update in " + helper.table());
        action.accept(entity);
        write(entity);
        return this;
    }

    /** Writes the entity (this one's, or another with its UID_) to the record. */
    public EntityOne<T> post(T entity) {
        write(entity);
        return this;
    }

    public void delete() {
        T entity = get();
        if (entity != null)
            remove(entity);
    }
}
