// Stand-in for the framework's EntityMany, written from this module's calls: the records of an
// entity with the given key values (or conditions), read for changing: insert, update, post.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class EntityMany<T> implements Iterable<T> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final Object[] values;
    private final MysqlQuery query;
    private final List<T> items = new ArrayList<>();

    private EntityMany(IHandle handle, Class<T> clazz, Object[] values, MysqlQuery query) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
        this.values = values;
        this.query = query;
        query.open();
        for (int i = 1; i <= query.size(); i++) {
            query.setRecNo(i);
            items.add(attach(helper.toEntity(query.current()), i));
        }
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityMany<>(handle, clazz, values, new EntityHelper<>(clazz).query(handle, values));
    }

    /** The records of the corp (when keyed by corp) that meet the conditions. */
    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> conditions) {
        return new EntityMany<>(handle, clazz, new Object[0], EntityQuery.whereQuery(handle, clazz, conditions));
    }

    private T attach(T item, int recNo) {
        if (item instanceof CustomEntity)
            ((CustomEntity) item).attach(() -> post(item), recNo);
        return item;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    public Stream<T> stream() {
        return items.stream();
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public <K> LinkedHashMap<K, T> map(Function<T, K> key) {
        LinkedHashMap<K, T> map = new LinkedHashMap<>();
        for (T item : items)
            map.put(key.apply(item), item);
        return map;
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (items.isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (!items.isEmpty())
            throw supplier.get();
        return this;
    }

    /** Writes a changed entity of these back to its record. */
    public EntityMany<T> post(T item) {
        int index = items.indexOf(item);
        if (index < 0)
            throw new RuntimeException("the entity is not one of these records");
        query.setRecNo(index + 1);
        helper.write(handle, query, item, false);
        return this;
    }

    /** Adds a record, its key values set (corp first), then filled by action. */
    public EntityMany<T> insert(Consumer<T> action) {
        cn.cerc.db.core.DataRow keys = new cn.cerc.db.core.DataRow();
        String[] fields = helper.keyFields();
        int offset = 0;
        if (helper.corpNo() && fields.length > 0) {
            keys.setValue(fields[0], handle.getCorpNo());
            offset = 1;
        }
        for (int i = 0; i < values.length && i + offset < fields.length; i++)
            keys.setValue(fields[i + offset], values[i]);
        T item = helper.toEntity(keys);
        action.accept(item);
        helper.write(handle, query, item, true);
        items.add(attach(item, items.size() + 1));
        return this;
    }

    /** Changes every record by action and writes each back. */
    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T item : items) {
            action.accept(item);
            post(item);
        }
        return this;
    }
}
