// Stand-in for the framework's Locker, written from this module's calls: a lock on a group and key
// held in Redis (SET NX with an expiry) until it is closed, so one record is worked on once at a time.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private final String key;
    private boolean locked;

    public Locker(String group, String key) {
        this.key = "lock." + group + "." + key;
    }

    /** Tries for up to timeout milliseconds to take the lock; flag tells who holds it. */
    public boolean requestLock(String flag, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try (Jedis jedis = JedisFactory.getJedis()) {
            do {
                if ("OK".equals(jedis.set(key, flag, SetParams.setParams().nx().px(60000)))) {
                    locked = true;
                    return true;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            } while (System.currentTimeMillis() < end);
        }
        return false;
    }

    @Override
    public void close() {
        if (!locked)
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key);
        }
        locked = false;
    }
}
