// Stand-in for the framework's MemoryBuffer, written from this module's calls: named values kept
// in-process between requests (a form's state per user), under a key built from a type and keys.
package cn.cerc.mis.other;

import cn.cerc.db.core.DataRow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryBuffer implements AutoCloseable {
    private static final Map<String, DataRow> store = new ConcurrentHashMap<>();
    private final String key;
    private final DataRow record;

    public MemoryBuffer(Enum<?> type, String... keys) {
        this.key = buildKey(type, keys);
        this.record = store.computeIfAbsent(key, k -> new DataRow());
    }

    public static String buildKey(Enum<?> type, String... keys) {
        return type.getClass().getSimpleName() + "." + type.name() + "." + String.join(".", keys);
    }

    public static String buildObjectKey(Class<?> clazz, int version) {
        return clazz.getName() + "." + version;
    }

    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return clazz.getName() + "." + key + "." + version;
    }

    public String getKey() {
        return key;
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public int getInt(String field) {
        return record.getInt(field);
    }

    public boolean getBoolean(String field) {
        return record.getBoolean(field);
    }

    public boolean hasValue(String field) {
        return record.hasValue(field);
    }

    public MemoryBuffer setValue(String field, Object value) {
        synchronized (record) {
            record.setValue(field, value);
        }
        return this;
    }

    public DataRow record() {
        return record;
    }

    public void clear() {
        store.remove(key);
        record.items().clear();
    }

    @Override
    public void close() {
    }

    /** Kept in-process: it lives as long as the program. */
    public void setExpires(long seconds) {
    }

    /** The record kept under a key built by buildKey (empty when there is none). */
    public static DataRow recordOf(String key) {
        DataRow record = store.get(key);
        return record == null ? new DataRow() : record;
    }
}
