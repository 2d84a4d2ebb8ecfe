// Stand-in for the framework's Locker, written from this module's calls: a lock kept in Redis
// (group and key), held until it is closed; requestLock waits up to the timeout for it.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private final String key;
    private String message = "";
    private boolean locked;

    public Locker(String group, String key) {
        this.key = "lock." + group + "." + key;
    }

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
                    break;
                }
            } while (System.currentTimeMillis() < end);
            message = String.format("%s 正在处理中，请稍后再试", jedis.get(key));
        }
        return false;
    }

    public String message() {
        return message;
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
