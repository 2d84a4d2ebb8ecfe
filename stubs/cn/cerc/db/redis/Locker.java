// Stand-in for the framework's Locker, written from this module's calls: a lock held in Redis under
// group.key, taken with requestLock (waiting up to the given milliseconds) and released on close.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private final String key;
    private boolean locked;

    public Locker(String group, String key) {
        this.key = "lock." + group + "." + key;
    }

    public boolean requestLock(String flag, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try (Jedis redis = JedisFactory.getJedis()) {
            do {
                if ("OK".equals(redis.set(key, flag, SetParams.setParams().nx().px(60000)))) {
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
        if (locked) {
            try (Jedis redis = JedisFactory.getJedis()) {
                redis.del(key);
            }
            locked = false;
        }
    }
}
