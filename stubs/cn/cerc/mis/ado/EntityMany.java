// Stand-in for the framework's EntityMany, written from this module's calls: the records of an
// entity's table (of the session's corp when keyed by corp) found by its key fields or by the
// conditions given, each read into an entity; inserts, updates and deletes are written back to the
// table.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class EntityMany<T extends CustomEntity> implements Iterable<T> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final MysqlQuery query;
    private final List<T> items = new ArrayList<>();

    private EntityMany(IHandle handle, Class<T> clazz, MysqlQuery query) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
        this.query = query;
        query.open();
        for (query.first(); !query.eof(); query.next())
            items.add(bind(helper.toEntity(query.current())));
        query.first();
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityMany<>(handle, clazz, new EntityHelper<>(clazz).query(handle, values));
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", helper.table());
        SqlWhere where = query.addWhere();
        if (helper.corpNo() && helper.keyFields().length > 0)
            where.eq(helper.keyFields()[0], handle.getCorpNo());
        consumer.accept(where);
        where.build();
        return new EntityMany<>(handle, clazz, query);
    }

    private T bind(T entity) {
        entity.setPoster(() -> post(entity));
        return entity;
    }

    /** Writes the entity back: inserted when it is not one of these, else updated. */
    public void post(T entity) {
        int index = items.indexOf(entity);
        if (index < 0) {
            entity.onInsertPost(handle);
            helper.fillCorp(handle, entity);
            query.append();
            helper.toRow(entity, query.current(), true);
            query.post();
            helper.reload(handle, query.current());
            T saved = helper.toEntity(query.current());
            helper.copy(saved, entity);
            items.add(entity);
        } else {
            entity.onUpdatePost(handle);
            query.setRecNo(index + 1);
            query.edit();
            helper.toRow(entity, query.current(), false);
            query.post();
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean isPresent() {
        return !items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    public DataSet dataSet() {
        return query;
    }

    /** A new entity of the table; its post() inserts it. */
    public T newEntity() {
        T entity = helper.newEntity();
        entity.setPoster(() -> post(entity));
        return entity;
    }

    public EntityMany<T> insert(Consumer<T> action) {
        T entity = newEntity();
        action.accept(entity);
        entity.post();
        return this;
    }

    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T entity : new ArrayList<>(items)) {
            action.accept(entity);
            post(entity);
        }
        return this;
    }

    public EntityMany<T> deleteIf(Predicate<T> predicate) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (predicate.test(items.get(i))) {
                query.setRecNo(i + 1);
                query.delete();
                items.remove(i);
            }
        }
        return this;
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(items).iterator();
    }

    public java.util.stream.Stream<T> stream() {
        return new ArrayList<>(items).stream();
    }

    /** The entities by the key each gives. */
    public <K> java.util.Map<K, T> map(java.util.function.Function<T, K> key) {
        java.util.Map<K, T> result = new java.util.LinkedHashMap<>();
        for (T entity : items)
            result.put(key.apply(entity), entity);
        return result;
    }
}
