// Stand-in for the framework's RedisRecord, written from this module's calls: the values kept
// under a key (this program keeps a form's state in-process, see MemoryBuffer).
package cn.cerc.db.redis;

public class RedisRecord {
    /** Seconds a cached record lives. */
    public static final int TIMEOUT = 3600;

    private final String key;

    /** The record kept under the key (see MemoryBuffer.buildKey); the program keeps it in-process. */
    public RedisRecord(String key) {
        this.key = key;
    }

    /** A value of the record kept under the key (a form buffer: see MemoryBuffer). */
    public String getString(String field) {
        return cn.cerc.mis.other.MemoryBuffer.recordOf(key).getString(field);
    }
}
