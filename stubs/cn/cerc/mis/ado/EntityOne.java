// Stand-in for the framework's EntityOne, written from this module's calls: one record of an
// entity's table, found by its key fields (it may be missing), read into the entity and written
// back by update/post.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class EntityOne<T extends CustomEntity> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final MysqlQuery query;
    private T entity;

    private EntityOne(IHandle handle, Class<T> clazz, Object... values) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
        this.query = helper.query(handle, values);
        query.open();
        if (!query.eof()) {
            entity = helper.toEntity(query.current());
            entity.setPoster(this::post);
        }
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityOne<>(handle, clazz, values);
    }

    public boolean isPresent() {
        return entity != null;
    }

    public boolean isEmpty() {
        return entity == null;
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

    public T get() {
        return entity;
    }

    public DataSet dataSet() {
        return query;
    }

    public DataRow current() {
        return query.current();
    }

    /** Inserts the record, filled by the action, when there is none. */
    public EntityOne<T> orElseInsert(Consumer<T> action) {
        if (entity != null)
            return this;
        T item = helper.newEntity();
        action.accept(item);
        item.onInsertPost(handle);
        helper.fillCorp(handle, item);
        query.append();
        helper.toRow(item, query.current(), true);
        query.post();
        helper.reload(handle, query.current());
        entity = helper.toEntity(query.current());
        entity.setPoster(this::post);
        return this;
    }

    public EntityOne<T> update(Consumer<T> action) {
        if (entity == null)
            throw new RuntimeException("no record to update in " + helper.table());
        action.accept(entity);
        post();
        return this;
    }

    private void post() {
        entity.onUpdatePost(handle);
        query.first();
        query.edit();
        helper.toRow(entity, query.current(), false);
        query.post();
    }

    public void delete() {
        if (entity == null)
            return;
        query.first();
        query.delete();
        entity = null;
    }

    /** The first record that the conditions find (the corp's, when keyed by corp). */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<cn.cerc.db.core.SqlWhere> consumer) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", helper.table());
        cn.cerc.db.core.SqlWhere where = query.addWhere();
        if (helper.corpNo() && helper.keyFields().length > 0)
            where.eq(helper.keyFields()[0], handle.getCorpNo());
        consumer.accept(where);
        where.build();
        return new EntityOne<>(handle, helper, query);
    }

    private EntityOne(IHandle handle, EntityHelper<T> helper, MysqlQuery query) {
        this.handle = handle;
        this.helper = helper;
        this.query = query;
        query.setMaximum(1);
        query.open();
        if (!query.eof()) {
            entity = helper.toEntity(query.current());
            entity.setPoster(this::post);
        }
    }
}
