// Stand-in for the framework's RedisRecord, written from this module's calls: the values kept
// under a key (this program keeps a form's state in-process, see MemoryBuffer).
package cn.cerc.db.redis;

public class RedisRecord {
    /** Seconds a cached record lives. */
    public static final int TIMEOUT = 3600;

    private final cn.cerc.db.core.DataRow record;

    public RedisRecord(String key) {
        this.record = cn.cerc.mis.other.MemoryBuffer.recordOf(key);
    }

    public String getString(String field) {
        return record.getString(field);
    }
}
