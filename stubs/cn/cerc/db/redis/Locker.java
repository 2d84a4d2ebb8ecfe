// Stand-in for the framework's Locker, written from this module's calls: a named lock on Redis
// (SET NX with an expiry), released on close.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private final String key;
    private boolean locked;
    private String message = "";

    public Locker(String group, String key) {
        this.key = "lock." + group + "." + key;
    }

    /** Waits up to timeout ms for the lock; flag says who holds it. */
    public boolean requestLock(String flag, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try (Jedis jedis = JedisFactory.getJedis()) {
            do {
                if ("OK".equals(jedis.set(key, flag, SetParams.setParams().nx().px(Math.max(timeout, 1000) * 10L)))) {
                    locked = true;
                    return true;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } while (System.currentTimeMillis() < end);
            message = String.format("%s 正在处理中，请稍后再试！", jedis.get(key));
        }
        return false;
    }

    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (locked)
            try (Jedis jedis = JedisFactory.getJedis()) {
                jedis.del(key);
            }
    }
}
