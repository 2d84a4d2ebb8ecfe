// Stand-in for the framework's EntityMany, written from this module's calls: the records of an
// entity's table found by the leading keys, read and written as a list of entities.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class EntityMany<T> extends EntityHome<T> implements Iterable<T> {

    private EntityMany(IHandle handle, Class<T> clazz, cn.cerc.db.mysql.MysqlQuery query) {
        super(handle, clazz, query);
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        return new EntityMany<>(handle, clazz, new EntityHelper<>(clazz).query(handle, (Object[]) values));
    }

    public boolean isEmpty() {
        return entities.isEmpty();
    }

    public int size() {
        return entities.size();
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(entities).iterator();
    }

    public Stream<T> stream() {
        return new ArrayList<>(entities).stream();
    }

    /** The entities by the key the function gives. */
    public <K> Map<K, T> map(Function<T, K> key) {
        Map<K, T> result = new LinkedHashMap<>();
        for (T entity : entities)
            result.put(key.apply(entity), entity);
        return result;
    }

    /** Orders the records, and the entities with them, by the fields. */
    public EntityMany<T> setSort(String... fields) {
        query.setSort(fields);
        entities.clear();
        for (cn.cerc.db.core.DataRow row : query) {
            T entity = helper.toEntity(row);
            if (entity instanceof CustomEntity)
                ((CustomEntity) entity).setEntityHome(this);
            entities.add(entity);
        }
        return this;
    }

    public EntityMany<T> insert(List<T> items) {
        for (T item : items)
            write(item);
        return this;
    }

    public EntityMany<T> insert(Consumer<T> consumer) {
        T entity = newEntity();
        consumer.accept(entity);
        write(entity);
        return this;
    }

    public EntityMany<T> post(T entity) {
        write(entity);
        return this;
    }

    public EntityMany<T> updateAll(Consumer<T> consumer) {
        for (T entity : new ArrayList<>(entities)) {
            consumer.accept(entity);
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
