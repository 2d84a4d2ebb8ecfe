// Stand-in for the framework's Locker, written from this module's calls: a lock on a key in Redis
// (set if absent, with an expiry), waited for up to a timeout and released on close.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private final String key;
    private final String owner = java.util.UUID.randomUUID().toString();
    private boolean locked;
    private String message = "";

    public Locker(String group, String key) {
        this.key = "lock." + group + "." + key;
    }

    /** Waits up to timeout milliseconds for the lock; flag says who holds it. */
    public boolean requestLock(String flag, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            try (Jedis jedis = JedisFactory.getJedis()) {
                if ("OK".equals(jedis.set(key, owner, SetParams.setParams().nx().px(60000)))) {
                    locked = true;
                    return true;
                }
            }
            if (System.currentTimeMillis() >= end) {
                message = String.format("%s 正在处理中，请稍后再试！", flag);
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (locked) {
            try (Jedis jedis = JedisFactory.getJedis()) {
                if (owner.equals(jedis.get(key)))
                    jedis.del(key);
            }
            locked = false;
        }
    }
}
