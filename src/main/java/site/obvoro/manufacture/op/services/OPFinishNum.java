/*
 * Read-through Redis cache for reported quantities. getSum first looks in one Redis hash per
 * account set. On a miss it sums ProDayB over headers with Status_=1, stores the result in the
 * hash and returns it. flush deletes that account set's whole hash, which clears every cached sum
 * at once.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.ParamQuery;

/**
 * 订单单序在某制程已报工的数量（生效的生产报工单 ProDayB）：转出数（已完成）与投产数，按帐套缓存于 Redis
 */
@Component
public class OPFinishNum implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(OPFinishNum.class, 10);

    /** 已报工转出数量 */
    public double getOPFinishNum(IHandle handle, String ordNo, int ordIt, String procCode) {
        return getSum(handle, "OutNum_", ordNo, ordIt, procCode);
    }

    /** 已报工投产数量 */
    public double getOPNum(IHandle handle, String ordNo, int ordIt, String procCode) {
        return getSum(handle, "Num_", ordNo, ordIt, procCode);
    }

    private double getSum(IHandle handle, String numField, String ordNo, int ordIt, String procCode) {
        // One hash per account set: CACHE_KEY followed by "." and the corp number.
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        // Example: numField "OutNum_", ordNo "A001", ordIt 3, procCode "P01" give the field
        // "OutNum_-A001-3-P01".
        String field = String.join("-", numField, ordNo, String.valueOf(ordIt), procCode);
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            // Values are written with String.valueOf(double), so a zero sum is stored as "0.0". It
            // is not empty and is served from the cache.
            if (!Utils.isEmpty(result))
                return Double.parseDouble(result);
        }
        // numField is placed directly in the SQL; the two public methods only pass "OutNum_" or
        // "Num_". ifnull turns "no matching rows" into 0.
        double num = ParamQuery.open(handle, "select ifnull(sum(b." + numField + "),0) as Num from ProDayB b "
                        + "inner join ProDayH h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                        + "where b.CorpNo_=? and b.OrdNo_=? and b.OrdIt_=? and b.ProcCode_=? and h.Status_=1",
                handle.getCorpNo(), ordNo, ordIt, procCode).getDouble("Num");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, field, String.valueOf(num));
            // The expiry is set again on each write and applies to the whole hash, not to one
            // field.
            redis.expire(key, RedisRecord.TIMEOUT);
        }
        return num;
    }

    @Override
    public void flush(IHandle handle) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(String.format("%s.%s", CACHE_KEY, handle.getCorpNo()));
        }
    }
}
