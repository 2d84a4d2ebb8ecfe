// Stand-in for the framework's EntityMany, written from this module's calls: the records of an
// entity's table (of the session's corp when keyed by corp) found by its leading key fields or by
// the conditions given, each read into an entity; inserts (with the key values it was opened by),
// updates and deletes are written back to the table.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class EntityMany<T extends CustomEntity> extends EntityHome<T> implements Iterable<T> {
    private EntityMany(IHandle handle, Class<T> clazz, MysqlQuery query, Object[] values) {
        super(handle, clazz, query, values);
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityMany<>(handle, clazz, new EntityHelper<>(clazz).query(handle, values), values);
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityMany<>(handle, clazz, new EntityHelper<>(clazz).query(handle, consumer), new Object[0]);
    }

    /** The entities of the rows that the command reads. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add(sql.text());
        return new EntityMany<>(handle, clazz, query, new Object[0]);
    }

    public boolean isEmpty() {
        return entities.isEmpty();
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public boolean isPresent() {
        return !entities.isEmpty();
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    public int size() {
        return entities.size();
    }

    public T get(int index) {
        return entities.get(index);
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(entities).iterator();
    }

    public List<T> list() {
        return new ArrayList<>(entities);
    }

    public Stream<T> stream() {
        return new ArrayList<>(entities).stream();
    }

    /** The entities by the key the function gives. */
    public <K> LinkedHashMap<K, T> map(Function<T, K> key) {
        LinkedHashMap<K, T> result = new LinkedHashMap<>();
        for (T entity : entities)
            result.put(key.apply(entity), entity);
        return result;
    }

    /** Orders the records, and the entities with them, by the fields. */
    public EntityMany<T> setSort(String... fields) {
        query.setSort(fields);
        entities.clear();
        for (DataRow row : query)
            entities.add(attach(helper.toEntity(row)));
        return this;
    }

    /** Writes each entity as a new record, also one that holds the UID_ of another record. */
    public EntityMany<T> insert(List<T> items) {
        for (T item : items)
            insert(item);
        return this;
    }

    /**
     * Adds a record, its key values set from those it was opened by (corp first), then filled by the
     * action; returns the entity as saved.
     */
    public T insert(Consumer<T> action) {
        return insertKeyed(action);
    }

    public EntityMany<T> post(T entity) {
        write(entity);
        return this;
    }

    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T entity : new ArrayList<>(entities)) {
            action.accept(entity);
            write(entity);
        }
        return this;
    }

    public EntityMany<T> deleteAll() {
        for (T entity : new ArrayList<>(entities))
            remove(entity);
        return this;
    }

    public EntityMany<T> deleteAll(Collection<T> items) {
        for (T entity : items)
            remove(entity);
        return this;
    }

    public EntityMany<T> deleteIf(Predicate<T> predicate) {
        for (T entity : new ArrayList<>(entities))
            if (predicate.test(entity))
                remove(entity);
        return this;
    }
}
