// Stand-in for the framework's EntityMany, written from this module's calls: the records of an
// entity's table found by key values, conditions or an SQL text, read as entities and written back.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class EntityMany<T> implements Iterable<T> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final MysqlQuery query;
    private final java.util.Map<Object, DataRow> rows = new java.util.IdentityHashMap<>();

    private EntityMany(IHandle handle, Class<T> clazz, MysqlQuery query) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
        this.query = query;
        query.open();
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        return new EntityMany<>(handle, clazz, helper.query(handle, (Object[]) values));
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> condition) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", helper.table());
        SqlWhere where = query.addWhere();
        if (helper.corpNo())
            where.eq(helper.keyFields()[0], handle.getCorpNo());
        condition.accept(where);
        where.build();
        return new EntityMany<>(handle, clazz, query);
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add(sql.text());
        return new EntityMany<>(handle, clazz, query);
    }

    public DataSet dataSet() {
        return query;
    }

    public boolean isEmpty() {
        return query.size() == 0;
    }

    public int size() {
        return query.size();
    }

    private T entityAt(int index) {
        DataRow row = query.records().get(index);
        T entity = helper.toEntity(row);
        rows.put(entity, row);
        if (entity instanceof CustomEntity) {
            ((CustomEntity) entity).setRecNo(index + 1);
            ((CustomEntity) entity).setPoster(() -> write(row, entity));
        }
        return entity;
    }

    public T get(int index) {
        return entityAt(index);
    }

    private void write(DataRow row, T entity) {
        int index = query.records().indexOf(row);
        if (index < 0)
            return;
        query.setRecNo(index + 1);
        query.edit();
        if (entity instanceof CustomEntity)
            ((CustomEntity) entity).onUpdatePost(handle);
        helper.toRow(entity, row);
        query.post();
    }

    public List<T> list() {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < query.size(); i++)
            items.add(entityAt(i));
        return items;
    }

    @Override
    public Iterator<T> iterator() {
        return list().iterator();
    }

    public Stream<T> stream() {
        return list().stream();
    }

    /** Writes the entity back to its record. */
    public void post(T entity) {
        ((CustomEntity) entity).post();
    }

    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T entity : list()) {
            action.accept(entity);
            post(entity);
        }
        return this;
    }

    public void insert(List<T> items) {
        for (T entity : items) {
            if (entity instanceof CustomEntity)
                ((CustomEntity) entity).onInsertPost(handle);
            query.append();
            helper.toRow(entity, query.current());
            if (query.current().getValue("UID_") == null)
                query.current().delete("UID_");
            query.post();
        }
    }

    public T insert(Consumer<T> action) {
        T entity = helper.newEntity();
        action.accept(entity);
        insert(List.of(entity));
        return entity;
    }

    public void deleteAll() {
        query.first();
        while (query.size() > 0) {
            query.setRecNo(1);
            query.delete();
        }
    }

    public void deleteIf(Predicate<T> predicate) {
        for (int i = query.size() - 1; i >= 0; i--) {
            if (predicate.test(entityAt(i))) {
                query.setRecNo(i + 1);
                query.delete();
            }
        }
    }

    /** Deletes the records of these entities (read from this EntityMany). */
    public void deleteAll(List<T> items) {
        for (T entity : items) {
            int index = query.records().indexOf(rows.get(entity));
            if (index >= 0) {
                query.setRecNo(index + 1);
                query.delete();
            }
        }
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(java.util.function.Supplier<X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }
}
