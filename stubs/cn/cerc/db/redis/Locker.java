// Stand-in for the framework's Locker, written from this module's calls: a lock kept in Redis
// (group and key, set if absent, with an expiry), held until it is closed; requestLock waits up to
// the timeout for it, and when it stays taken the message names the holder's flag. Only the holder
// releases it.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private final String key;
    private final String owner = java.util.UUID.randomUUID().toString();
    private String value;
    private boolean locked;
    private String message = "";

    public Locker(String group, String key) {
        this.key = "lock." + group + "." + key;
    }

    /** Waits up to timeout milliseconds for the lock; flag says who holds it. */
    public boolean requestLock(String flag, int timeout) {
        value = owner + ":" + flag;
        long end = System.currentTimeMillis() + timeout;
        try (Jedis jedis = JedisFactory.getJedis()) {
            do {
                if ("OK".equals(jedis.set(key, value, SetParams.setParams().nx().px(60000)))) {
                    locked = true;
                    return true;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } while (System.currentTimeMillis() < end);
            String holder = jedis.get(key);
            message = String.format("%s 正在处理中，请稍后再试！",
                    holder != null && holder.contains(":") ? holder.substring(holder.indexOf(':') + 1) : flag);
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
                if (value.equals(jedis.get(key)))
                    jedis.del(key);
            }
            locked = false;
        }
    }
}
