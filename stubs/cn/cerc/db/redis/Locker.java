// Stand-in for the framework's Locker, written from this module's calls: a lock on a key held in
// Redis (SET NX with an expiry), released on close.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private final String key;
    private boolean locked;

    public Locker(String group, String key) {
        this.key = "lock." + group + "." + key;
    }

    /** Waits up to timeout ms for the lock; true when it is held. */
    public boolean requestLock(String flag, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try (Jedis jedis = JedisFactory.getJedis()) {
            do {
                if ("OK".equals(jedis.set(key, flag, SetParams.setParams().nx().px(Math.max(timeout, 1000) * 10L)))) {
                    locked = true;
                    return true;
                }
                try {
                    Thread.sleep(50);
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
        if (locked) {
            try (Jedis jedis = JedisFactory.getJedis()) {
                jedis.del(key);
            }
            locked = false;
        }
    }
}
