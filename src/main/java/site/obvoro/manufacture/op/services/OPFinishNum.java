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
 * 订单明细某制程已生效生产日报的完成数（转出数），按帐套缓存
 */
@Component
public class OPFinishNum implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(OPFinishNum.class, 10);

    public double getOPFinishNum(IHandle handle, String ordNo, int ordIt, String procCode) {
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        String item = String.join("-", ordNo, String.valueOf(ordIt), procCode);
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, item);
            if (result != null && !result.isEmpty())
                return Double.parseDouble(result);
        }
        DataSet ds = ParamQuery.open(handle, "select sum(b.OutNum_) as OutNum_ from ProDayB b"
                + " inner join ProDayH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where b.CorpNo_=? and b.OrdNo_=? and b.OrdIt_=? and b.ProcCode_=? and h.Final_=1",
                handle.getCorpNo(), ordNo, ordIt, procCode);
        double result = ds.getDouble("OutNum_");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, item, String.valueOf(result));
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

    /** 订单明细某制程已报工（未作废的生产日报）的数量 */
    public double getOPNum(IHandle handle, String ordNo, int ordIt, String procCode) {
        return ParamQuery.open(handle, "select sum(b.Num_) as Num_ from ProDayB b"
                + " inner join ProDayH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where b.CorpNo_=? and b.OrdNo_=? and b.OrdIt_=? and b.ProcCode_=? and h.Status_>-1",
                handle.getCorpNo(), ordNo, ordIt, procCode).getDouble("Num_");
    }
}
