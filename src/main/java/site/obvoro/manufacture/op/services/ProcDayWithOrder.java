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
 * 订单明细最近一张生产日报的栏位值（缸号、批号、工作说明等），按帐套缓存
 */
@Component
public class ProcDayWithOrder implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(ProcDayWithOrder.class, 10);

    /** 取订单明细某制程（制程为空时不分制程）最近一张生产日报的栏位值，没有时为空 */
    public String getField(IHandle handle, String procCode, String ordNo, int ordIt, String field) {
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        String item = String.join("-", procCode, ordNo, String.valueOf(ordIt), field);
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, item);
            if (result != null)
                return result;
        }
        if (!field.matches("\\w+"))
            throw new IllegalArgumentException("field: " + field);
        String sql = "select b." + field + " as Value_ from ProDayB b"
                + " inner join ProDayH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where b.CorpNo_=? and b.OrdNo_=? and b.OrdIt_=? and h.Status_>-1";
        DataSet ds = "".equals(procCode)
                ? ParamQuery.open(handle, sql + " order by h.TBDate_ desc,b.UID_ desc limit 1", handle.getCorpNo(),
                        ordNo, ordIt)
                : ParamQuery.open(handle, sql + " and b.ProcCode_=? order by h.TBDate_ desc,b.UID_ desc limit 1",
                        handle.getCorpNo(), ordNo, ordIt, procCode);
        String result = ds.eof() ? "" : ds.getString("Value_");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, item, result);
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
