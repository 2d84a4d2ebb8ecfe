// Stand-in for the framework's RedisRecord, written from this module's calls.
package cn.cerc.db.redis;

public class RedisRecord {
    /** Seconds a cached record lives. */
    public static final int TIMEOUT = 3600;

    private final String key;

    public RedisRecord(String key) {
        this.key = key;
    }

    /** A value of the record kept under the key (a form buffer: see MemoryBuffer). */
    public String getString(String field) {
        return cn.cerc.mis.other.MemoryBuffer.read(key, field);
    }
}
