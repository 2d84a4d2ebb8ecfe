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
 * 订单单序最近一笔生产报工（ProDayB）的栏位值，如小目、技术员、机台、看机人员，供新报工单带出
 */
@Component
public class ProcDayWithOrder implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(ProcDayWithOrder.class, 10);
    private static final java.util.Set<String> FIELDS = java.util.Set.of("Num2_", "Technician_", "MachineNo_",
            "WatchStaff_", "MachineHead_", "StaffCodes_");

    /** 订单单序（制程 procCode，为空时不分制程）最近一笔报工的栏位 field 的值，没有时为空 */
    public String getField(IHandle handle, String procCode, String ordNo, int ordIt, String field) {
        if (!FIELDS.contains(field))
            throw new IllegalArgumentException("不支持的栏位 " + field);
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        String hashField = String.join("-", field, procCode, ordNo, String.valueOf(ordIt));
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, hashField);
            if (result != null)
                return result;
        }
        String sql = "select b." + field + " from ProDayB b inner join ProDayH h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "where b.CorpNo_=? and b.OrdNo_=? and b.OrdIt_=? and h.Status_>-1"
                + ("".equals(procCode) ? " and ''=?" : " and b.ProcCode_=?") + " order by h.TBDate_ desc,b.UID_ desc limit 1";
        DataSet ds = ParamQuery.open(handle, sql, handle.getCorpNo(), ordNo, ordIt, procCode);
        String value = ds.eof() ? "" : ds.getString(field);
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, hashField, value);
            redis.expire(key, RedisRecord.TIMEOUT);
        }
        return value;
    }

    @Override
    public void flush(IHandle handle) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(String.format("%s.%s", CACHE_KEY, handle.getCorpNo()));
        }
    }
}
