// Stand-in for the framework's Redis, written from this module's calls: a connection to the Redis
// of the settings (through Jedis), closed after use.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;

public class Redis implements AutoCloseable {
    private final Jedis jedis;

    public Redis(Jedis jedis) {
        this.jedis = jedis;
    }

    /** Sets the key only when it is missing: 1 when set, 0 when it was there. */
    public long setnx(String key, String value) {
        return jedis.setnx(key, value);
    }

    public long expire(String key, long seconds) {
        return jedis.expire(key, seconds);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
