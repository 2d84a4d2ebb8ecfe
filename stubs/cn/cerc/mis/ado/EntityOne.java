// Stand-in for the framework's EntityOne, written from this module's calls: the one record of an
// entity's table found by its key fields, read as an entity, changed or inserted through it.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class EntityOne<T> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final MysqlQuery query;
    private final String[] values;

    private EntityOne(IHandle handle, Class<T> clazz, String[] values) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
        this.values = values;
        this.query = helper.query(handle, (Object[]) values);
        this.query.open();
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        return new EntityOne<>(handle, clazz, values);
    }

    public boolean isPresent() {
        return !query.eof();
    }

    public boolean isEmpty() {
        return query.eof();
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (query.eof())
            throw supplier.get();
        return this;
    }

    public T get() {
        return query.eof() ? null : helper.toEntity(query.current());
    }

    /** Changes the record through its entity and writes it back. */
    public EntityOne<T> update(Consumer<T> action) {
        T entity = helper.toEntity(query.current());
        action.accept(entity);
        query.edit();
        helper.toRow(entity, query.current());
        if (entity instanceof CustomEntity)
            ((CustomEntity) entity).onUpdatePost(handle);
        query.post();
        return this;
    }

    /** Inserts the record (with its key fields) when it is not there. */
    public EntityOne<T> orElseInsert(Consumer<T> action) {
        if (!query.eof())
            return this;
        T entity = helper.newEntity();
        query.append();
        String[] keys = helper.keyFields();
        int offset = 0;
        if (helper.corpNo() && keys.length > 0) {
            query.setValue(keys[0], handle.getCorpNo());
            offset = 1;
        }
        for (int i = 0; i < values.length && i + offset < keys.length; i++)
            query.setValue(keys[i + offset], values[i]);
        T keyed = helper.toEntity(query.current());
        action.accept(keyed);
        if (keyed instanceof CustomEntity)
            ((CustomEntity) keyed).onInsertPost(handle);
        helper.toRow(keyed, query.current());
        // fields the entity leaves empty take the table's defaults
        new java.util.ArrayList<>(query.current().items().keySet()).forEach(field -> {
            if (query.current().getValue(field) == null)
                query.current().delete(field);
        });
        query.post();
        return this;
    }

    public DataSet dataSet() {
        return query;
    }
}
