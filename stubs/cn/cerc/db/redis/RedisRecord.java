// Stand-in for the framework's RedisRecord, written from this module's calls.
package cn.cerc.db.redis;

public class RedisRecord {
    /** Seconds a cached record lives. */
    public static final int TIMEOUT = 3600;
}
