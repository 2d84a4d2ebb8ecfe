// Stand-in for the framework's EntityOne, written from this module's calls: the one record of an
// entity with the given key values (corp first, when keyed by corp), read for changing: insert it
// when missing, update it, delete it.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class EntityOne<T> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final Object[] values;
    private final MysqlQuery query;
    private T entity;

    private EntityOne(IHandle handle, Class<T> clazz, Object[] values) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
        this.values = values;
        this.query = helper.query(handle, values);
        query.open();
        if (!query.eof())
            entity = attach(helper.toEntity(query.current()));
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityOne<>(handle, clazz, values);
    }

    private T attach(T item) {
        if (item instanceof CustomEntity)
            ((CustomEntity) item).attach(() -> post(item), 1);
        return item;
    }

    public boolean isEmpty() {
        return entity == null;
    }

    public boolean isPresent() {
        return entity != null;
    }

    public T get() {
        return entity;
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (entity == null)
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (entity != null)
            throw supplier.get();
        return this;
    }

    /** Inserts the record, filled by action after its key values, when there is none. */
    public EntityOne<T> orElseInsert(Consumer<T> action) {
        if (entity != null)
            return this;
        T item = helper.newEntity();
        DataRow keys = new DataRow();
        String[] fields = helper.keyFields();
        int offset = 0;
        if (helper.corpNo() && fields.length > 0) {
            keys.setValue(fields[0], handle.getCorpNo());
            offset = 1;
        }
        for (int i = 0; i < values.length && i + offset < fields.length; i++)
            keys.setValue(fields[i + offset], values[i]);
        item = helper.toEntity(keys);
        action.accept(item);
        helper.write(handle, query, item, true);
        entity = attach(item);
        return this;
    }

    /** Changes the record by action and writes it back; nothing when there is none. */
    public EntityOne<T> update(Consumer<T> action) {
        if (entity != null) {
            action.accept(entity);
            post(entity);
        }
        return this;
    }

    public void post(T item) {
        helper.write(handle, query, item, query.eof());
    }

    public EntityOne<T> delete() {
        if (entity != null) {
            query.delete();
            entity = null;
        }
        return this;
    }

    /** The record as written. */
    public DataRow current() {
        return query.current();
    }
}
