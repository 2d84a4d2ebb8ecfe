/*
 * Looks up one field from the latest production report line for an order line, so a new report can
 * be pre-filled from it. Results are cached per account set in one Redis hash. On a miss, the
 * value is read from the newest ProDayB line whose header status is above -1, optionally limited
 * to one process. flush deletes the whole hash for the account set.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.ParamQuery;

/**
 * 订单的生产日报资料：取该订单序（与制程，制程为空时不分制程）最近一笔未作废的生产日报单身（ProDayB）的栏位值，
 * 如小目、技术员、机台、看机人员，供新报工单带出；按帐套缓存于 Redis
 */
@Component
public class ProcDayWithOrder implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(ProcDayWithOrder.class, 10);

    public String getField(IHandle handle, String procCode, String ordNo, int ordIt, String field) {
        // field is placed directly in the select list, so it must be letters, digits or
        // underscores; anything else throws IllegalArgumentException.
        if (!field.matches("\\w+"))
            throw new IllegalArgumentException("错误的栏位名称：" + field);
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        // Example: procCode "", ordNo "A001", ordIt 3, field "Machine_" give "-A001-3-Machine_".
        String cacheField = String.join("-", procCode, ordNo, String.valueOf(ordIt), field);
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, cacheField);
            // Only a missing field counts as a miss; a cached empty string, meaning no report was
            // found, is returned without querying again.
            if (result != null)
                return result;
        }
        String sql = "select b." + field + " from ProDayB b inner join ProDayH h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " where b.CorpNo_=? and b.OrdNo_=? and b.OrdIt_=? and h.Status_>-1";
        // Only an empty string selects the query that ignores the process.
        DataSet ds = "".equals(procCode)
                ? ParamQuery.open(handle, sql + " order by h.TBDate_ desc,b.UID_ desc limit 1", handle.getCorpNo(), ordNo, ordIt)
                : ParamQuery.open(handle, sql + " and b.ProcCode_=? order by h.TBDate_ desc,b.UID_ desc limit 1",
                        handle.getCorpNo(), ordNo, ordIt, procCode);
        // With no matching report the result is "", and that is what gets cached.
        String result = ds.eof() ? "" : ds.getString(field);
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, cacheField, result);
            // The expiry is set again on each write and covers the whole hash.
            redis.expire(key, RedisRecord.TIMEOUT);
        }
        return result;
    }

    @Override
    public void flush(IHandle handle) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(String.format("%s.%s", CACHE_KEY, handle.getCorpNo()));
        }
    }
}
