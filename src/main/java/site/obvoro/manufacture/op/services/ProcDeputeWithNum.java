/*
 * Looks up a unit price (OriUP_) for a company, department, process, part and quantity, and keeps
 * each answer in one Redis hash per company. getProcDeputeUP1 reads the hash first. On a miss, one
 * company number gets the price of its latest final ProDayB line, if there is one; otherwise the
 * newest final ProcDeputeH/ProcDeputeB record is used. The result is written back to the hash with
 * a timeout. flush deletes the company's hash, so every later call queries the database again.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;

@Component
public class ProcDeputeWithNum implements ICookieCache {
    /**
     * Prefix shared by every company; the company number is appended to it to form one hash key
     * per company.
     */
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(ProcDeputeWithNum.class, 10);

    /**
     * defUP is returned only for an empty procCode; when no record matches, the fallback is 0, not
     * defUP.
     */
    public double getProcDeputeUP1(IHandle handle, String deptCode, String procCode, String partCode, double num,
                                   double defUP) {
        if ("".equals(procCode)) {
            return defUP;
        }
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        // For example, dept "D1", process "P2", part "X" and num 5 give the field "D1-P2-X-5.0".
        String field = String.join("-", deptCode, procCode, partCode, String.valueOf(num));
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            // A cached "0.0" is not empty, so a stored zero is also served from the cache.
            if (!Utils.isEmpty(result))
                return Double.valueOf(result);
        }
        // 特定帐套：取最近一笔生产日报的单价
        if ("164003".equals(handle.getCorpNo())) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select b.OriUP_ from %s b", "ProDayB");
            query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ProDayH");
            query.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.ProcCode_='%s'", escapeLiteral(handle.getCorpNo()),
                    escapeLiteral(partCode), escapeLiteral(procCode));
            query.add("and b.Final_=1 and h.DeptCode_='%s'", escapeLiteral(deptCode));
            query.add("order by h.TBDate_ desc");
            // With the descending date order, only the most recent daily report's price is
            // fetched.
            query.setMaximum(1);
            query.openReadonly();
            if (!query.eof()) {
                double oriUP = query.getDouble("OriUP_");
                try (Jedis redis = JedisFactory.getJedis()) {
                    redis.hset(key, field, String.valueOf(oriUP));
                    // expire acts on the whole hash, so each write resets the timeout for all of
                    // the company's cached prices.
                    redis.expire(key, RedisRecord.TIMEOUT);
                }
                return oriUP;
            }
        }
        // When no row matches, 0 is both cached and returned.
        double result = 0;
        BuildQuery buildQuery = new BuildQuery(handle);
        buildQuery.add("select OriUP_ from %s h", "ProcDeputeH");
        buildQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        buildQuery.byField("h.CorpNo_", handle.getCorpNo());
        buildQuery.byField("h.DeptCode_", deptCode);
        buildQuery.byField("h.ProcCode_", procCode);
        buildQuery.byField("h.Final_", true);
        buildQuery.byField("b.PartCode_", partCode);
        // The quantity-band filter applies only when num is positive and the option is on; %f
        // renders 5 as 5.000000.
        if (num > 0 && SupplyQuotationGrade.isOn(handle)) {
            buildQuery.byParam(String.format("%f between MinNum_ and MaxNum_", num));
        }
        // Rows with the same TBDate_ are ordered by the latest UpdateDate_.
        buildQuery.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        MysqlQuery query = buildQuery.openReadonly();
        if (!query.eof()) {
            result = query.getDouble("OriUP_");
        } else {
            if ("131001".equals(handle.getCorpNo())) {
                result = 0;
            }
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, field, String.valueOf(result));
            redis.expire(key, RedisRecord.TIMEOUT);
        }
        return result;
    }

    /**
     * Backslashes are doubled before quotes, so a\'b becomes a\\''b; null passes through
     * unchanged.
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
