// Stand-in for the framework's JedisFactory, written from this module's calls: opens Jedis on the
// Redis of the settings.
package cn.cerc.db.redis;

import cn.cerc.db.core.ServerConfig;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisFactory {
    private static JedisPool pool;

    public static synchronized Jedis getJedis() {
        if (pool == null)
            pool = new JedisPool(ServerConfig.getProperty("redis.host", "127.0.0.1"),
                    Integer.parseInt(ServerConfig.getProperty("redis.port", "6379")));
        return pool.getResource();
    }

    /** A Redis connection of the settings, to close after use. */
    public static Redis getRedis() {
        return new Redis(getJedis());
    }
}
