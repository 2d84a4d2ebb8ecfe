// Stand-in for the framework's BatchCache, written from this module's calls: entities of one table
// looked up by key, each read once per cache.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class BatchCache<T> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final Map<String, Optional<T>> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
    }

    public Optional<T> get(String... keys) {
        return items.computeIfAbsent(String.join("\u0001", keys), k -> {
            MysqlQuery query = helper.query(handle, (Object[]) keys);
            query.openReadonly();
            return query.eof() ? Optional.empty() : Optional.of(helper.toEntity(query.current()));
        });
    }

    /** The getter's value of the entity with the keys, or the last key when there is none. */
    public String getOrDefault(Function<T, String> getter, String... keys) {
        Optional<T> entity = get(keys);
        if (entity.isPresent()) {
            String value = getter.apply(entity.get());
            return value == null ? "" : value;
        }
        return keys.length == 0 ? "" : keys[keys.length - 1];
    }
}
