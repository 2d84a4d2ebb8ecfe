// Stand-in for the framework's EntityOne, written from this module's calls: the one record of an
// entity's table found by its key fields (or by conditions; it may be missing), read into the
// entity and written back by update/post (update does nothing when it is missing); orElseInsert
// adds it when missing, with the key values it was opened by.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class EntityOne<T extends CustomEntity> extends EntityHome<T> {
    private EntityOne(IHandle handle, Class<T> clazz, MysqlQuery query, Object[] values) {
        super(handle, clazz, query, values);
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityOne<>(handle, clazz, new EntityHelper<>(clazz).query(handle, values), values);
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityOne<>(handle, clazz, new EntityHelper<>(clazz).query(handle, consumer), new Object[0]);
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

    /** Inserts the record, with the key values it was opened by and filled by the action, when there is none. */
    public EntityOne<T> orElseInsert(Consumer<T> action) {
        if (isEmpty())
            insertKeyed(action);
        return this;
    }

    /** Changes the entity by the action and writes it back; nothing when there is none. */
    public EntityOne<T> update(Consumer<T> action) {
        T entity = get();
        if (entity != null) {
            action.accept(entity);
            write(entity);
        }
        return this;
    }

    /**
     * Writes the entity: a new record when none was found, else the record found (every field when it
     * is this one's entity, else the fields that hold a value).
     */
    public EntityOne<T> post(T entity) {
        if (isEmpty())
            insert(entity);
        else
            update(0, entity);
        return this;
    }

    public EntityOne<T> delete() {
        T entity = get();
        if (entity != null)
            remove(entity);
        return this;
    }

}
