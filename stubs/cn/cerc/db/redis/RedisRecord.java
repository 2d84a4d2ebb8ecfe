// Stand-in for the framework's RedisRecord, written from this module's calls.
package cn.cerc.db.redis;

public class RedisRecord {
    /** Seconds a cached record lives. */
    public static final int TIMEOUT = 3600;

    private final cn.cerc.db.core.DataRow record;

    /** The record kept under the key (a MemoryBuffer's key). */
    public RedisRecord(String key) {
        this.record = cn.cerc.mis.other.MemoryBuffer.get(key);
    }

    public String getString(String field) {
        return record.getString(field);
    }
}
