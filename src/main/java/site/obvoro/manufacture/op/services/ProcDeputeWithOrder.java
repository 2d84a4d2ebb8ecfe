/*
 * Finds the ProcDeputeH/ProcDeputeB unit price in effect on an order line's reference date. Both
 * that date and the price are cached in one Redis hash per company. getProcDeputeUP2 first
 * resolves the date through getTBDate: the WorkPlan AppDate_ for the line, otherwise the OrdH
 * header TBDate_, and a DataValidateException when neither exists. It then takes the newest final
 * price dated on or before that date, within the quantity band when that applies. It returns 0
 * when no price is found. flush deletes the company hash, which clears the dates and prices
 * together.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;

@Component
public class ProcDeputeWithOrder implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(ProcDeputeWithOrder.class, 10);

    public double getProcDeputeUP2(IHandle handle, String deptCode, String procCode, String partCode, double num, String ordNo, int ordIt) throws DataValidateException {
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        // The date is resolved before the price cache is checked because it is part of the field,
        // so an unknown order throws even when a matching price is cached.
        String tbDate = getTBDate(handle, ordNo, ordIt);
        // The "item" prefix keeps these fields apart from the "date" fields of getTBDate in the
        // same hash; ordNo and ordIt are not part of it, but the reference date is, so orders
        // with the same dept/process/part/num and date share one cached price.
        String field = String.join("-", "item", deptCode, procCode, partCode, String.valueOf(num), tbDate);
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            if (!Utils.isEmpty(result))
                return Double.valueOf(result);
        }
        BuildQuery buildQuery = new BuildQuery(handle);
        buildQuery.add("select OriUP_ from %s h", "ProcDeputeH");
        buildQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        buildQuery.byField("h.CorpNo_", handle.getCorpNo());
        buildQuery.byField("h.DeptCode_", deptCode);
        buildQuery.byField("h.ProcCode_", procCode);
        buildQuery.byField("h.Final_", true);
        buildQuery.byField("b.PartCode_", partCode);
        // Prices dated on the reference date itself count; records dated later are ignored.
        buildQuery.byParam(String.format("h.TBDate_ <= '%s' ", escapeLiteral(tbDate)));
        // 根据数量加载工价
        if (num > 0 && SupplyQuotationGrade.isOn(handle)) {
            buildQuery.byParam(String.format("%f between MinNum_ and MaxNum_", num));
        }
        // Only the first row is read, which is the latest record not after the reference date.
        buildQuery.setOrderText("order by h.TBDate_ desc");
        MysqlQuery query = buildQuery.openReadonly();
        // A miss yields 0, and that 0 is cached so it is reused until flush or expiry.
        double oriUP = query.eof() ? 0 : query.getDouble("OriUP_");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, field, String.valueOf(oriUP));
            redis.expire(key, RedisRecord.TIMEOUT);
        }
        return oriUP;
    }

    private String getTBDate(IHandle handle, String ordNo, int ordIt) throws DataValidateException {
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        // For example, ordNo "A1" and ordIt 3 give the field "date-A1-3".
        String field = String.join("-", "date", ordNo, String.valueOf(ordIt));
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            if (!Utils.isEmpty(result))
                return result;
        }
        // 先取生产计划的日期
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select AppDate_ from %s ", "WorkPlan");
        cdsTmp.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_='%s'", escapeLiteral(handle.getCorpNo()),
                escapeLiteral(ordNo), ordIt);
        cdsTmp.openReadonly();
        if (!cdsTmp.eof()) {
            // This date text becomes both the cached value and the bound in the price query's
            // TBDate_ comparison.
            String appDate = cdsTmp.getFastDate("AppDate_").getDate();
            try (Jedis redis = JedisFactory.getJedis()) {
                redis.hset(key, field, appDate);
                redis.expire(key, RedisRecord.TIMEOUT);
            }
            return appDate;
        }

        // 加载订单单头日期
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select TBDate_ from %s ", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s' ", escapeLiteral(handle.getCorpNo()), escapeLiteral(ordNo));
        ds.openReadonly();

        // Nothing is cached when both lookups fail, so the next call queries again and throws
        // again.
        if (ds.eof()) {
            throw new DataValidateException(String.format("订单单号 %s 不存在！", ordNo));
        }
        // The header date is read as stored text and is passed on unchanged.
        String tbDate = ds.getString("TBDate_");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, field, tbDate);
            redis.expire(key, RedisRecord.TIMEOUT);
        }
        return tbDate;
    }

    /**
     * Same escaping as in ProcDeputeWithNum: backslashes are doubled first, then single quotes are
     * doubled.
     */
    private static String escapeLiteral(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public void flush(IHandle handle) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(String.format("%s.%s", CACHE_KEY, handle.getCorpNo()));
        }
    }
}
