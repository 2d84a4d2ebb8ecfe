/*
 * Consumes queued account numbers and rebuilds one Redis hash per account for the production
 * kanban. execute builds the hash key, then seven private methods each run a read-only MySQL
 * aggregation over order, stock-in, part or customer tables. Each method writes its result as JSON
 * into its own field of that hash. Time windows come from the current date inside each method. The
 * expiry is set only after all fields are written, so every completed run restarts the hash
 * lifetime.
 */
package site.obvoro.manufacture.kanban.task;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.utils.NumberFormatUtil;
import site.obvoro.kanban.IKanbanQueue;
import site.obvoro.kanban.KanbanConfig;
import site.obvoro.kanban.KanbanQueueData;
import site.obvoro.manufacture.kanban.services.SvrMKPanel;

@Component
@Description("生产看板数据汇总执行器")
@LastModified(name = "李明", date = "2024-01-08")
public class QueueMKPanel extends AbstractObjectQueue<KanbanQueueData> implements IKanbanQueue {

    @Override
    public boolean isPushMode() {
        return true;
    }

    @Override
    public Class<KanbanQueueData> getClazz() {
        return KanbanQueueData.class;
    }

    /**
     * Returns true on every path, including an empty account number, where nothing is written.
     */
    @Override
    public boolean execute(IHandle handle, KanbanQueueData entity) {
        //设置缓存的key
        String corpNo = entity.getCorpNo();
        if (Utils.isEmpty(corpNo))
            return true;

        // The key joins the service name and account with a dot, plus the fixed 10. Every update
        // method writes a field into this same hash, so the key must exist before any of them
        // runs.
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{String.join(".", SvrMKPanel.class.getSimpleName(), corpNo), Utils.intToStr(10)});

        /*
            执行任务逻辑
         */
        // 顶部(本月订单金额、今日排单、生产中、今日入库)
        this.updateTopData(handle, corpNo, key);

        // 中间(订单状态)
        this.updateTranMKStatus(handle, corpNo, key);

        // 中间(本月订单统计数据)
        this.updateTranMKStatis(handle, corpNo, key);

        // 库存数据
        this.updateStockData(handle, corpNo, key);

        // 订单进度详情
        this.updateProcess(handle, corpNo, key);

        // 生产产值
        this.updateMKValue(handle, corpNo, key);

        // 客户订单数量排名
        this.updateMKCusRank(handle, corpNo, key);

        // Set after the hset calls because by then the hash exists, and each run resets its
        // lifetime to KanbanConfig.time_out.
        try (Jedis redis = JedisFactory.getJedis()) {
            // 设置过期时间
            redis.expire(key, KanbanConfig.time_out);
        }

        return true;
    }

    /**
     * 顶部数据(本月订单金额、今日排单、生产中、今日入库)
     */
    @Description("顶部数据(本月订单金额、今日排单、生产中、今日入库)")
    private void updateTopData(IHandle handle, String corpNo, String key) {
        DataSet result = new DataSet();
        // A single-row DataSet: month_amount_ is first rounded and then passed through
        // formatChineseNum, while the other three fields are raw counts.
        result.append()
                .setValue("month_amount_", NumberFormatUtil.formatChineseNum(this.getTranMKAmount(handle, corpNo)))
                .setValue("MK_today_", this.getToMKToday(handle, corpNo))
                .setValue("producing_num_", this.getProducing(handle, corpNo))
                .setValue("in_stock_today_", this.getInStockToday(handle, corpNo));
        try (Jedis redis = JedisFactory.getJedis()) {
            // 设置HashKey为:top_data_
            redis.hset(key, "top_data_", result.json());
        }
    }


    /**
     * 本月订单金额
     */
    @Description("本月订单金额")
    private double getTranMKAmount(IHandle handle, String corpNo) {
        Datetime date = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // Adds up TOriAmount_ of this month's OrdH headers that have ToMK_ = 1 and Status_ = 1.
        // The total is rounded by Utils.roundTo at scale -2 before it is returned.
        ds.add("select sum(TOriAmount_) as month_amount_ from %s", "OrdH");
        ds.addWhere()
                .eq("CorpNo_", corpNo)
                .between("TBDate_", date.toMonthBof(), date.toMonthEof())
                .eq("ToMK_", 1)
                .eq("Status_", 1)
                .build();
        ds.openReadonly();
        return Utils.roundTo(ds.getDouble("month_amount_"), -2);
    }

    /**
     * 今日排单
     */
    @Description("今日排单")
    private int getToMKToday(IHandle handle, String corpNo) {
        Datetime date = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // Counts OrdH headers dated today with ToMK_ = 1 and Status_ = 1.
        ds.add("select count(*) as mk_today_ from %s", "OrdH");
        ds.addWhere()
                .eq("CorpNo_", corpNo)
                .between("TBDate_", date.toDayStart(), date.toDayEnd())
                .eq("ToMK_", 1)
                .eq("Status_", 1)
                .build();
        ds.openReadonly();
        return ds.getInt("mk_today_");
    }

    /**
     * 生产中
     */
    @Description("生产中")
    private int getProducing(IHandle handle, String corpNo) {
        Datetime date = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // Because of the join with OrdB, count(*) counts order lines rather than order headers.
        ds.add("select count(*) as producing_num_ from %s h", "OrdH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        // The window runs from the start of the month five months back to the end of this month,
        // six months in all. Lines must be unfinished (MKFinish_ = 0), both header and line must
        // have Final_ = 1, and MakeNum_ must be nonzero.
        ds.addWhere()
                .eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", date.inc(Datetime.DateType.Month, -5).toMonthBof(), date.toMonthEof())
                .eq("h.ToMK_", 1)
                .eq("b.MKFinish_", 0)
                .eq("b.Final_", 1)
                .eq("h.Final_", 1)
                .neq("b.MakeNum_", 0)
                .build();
        ds.openReadonly();
        return ds.getInt("producing_num_");
    }


    /**
     * 今日入库
     */
    @Description("今日入库")
    private int getInStockToday(IHandle handle, String corpNo) {
        Datetime date = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // Counts TranC2H documents of type TBType.AD dated today with Status_ = 1.
        ds.add("select count(*) as in_stock_today_ from %s", "TranC2H");
        ds.addWhere()
                .eq("CorpNo_", corpNo)
                .between("TBDate_", date.toDayStart(), date.toDayEnd())
                .eq("TB_", TBType.AD.name())
                .eq("Status_", 1)
                .build();
        ds.openReadonly();
        return ds.getInt("in_stock_today_");
    }


    /**
     * 中间数据(订单状态)
     */
    @Description("中间数据(订单状态)")
    private void updateTranMKStatus(IHandle handle, String corpNo, String key) {
        Datetime date = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // Splits this month's valid orders (excluding Process_ = 2) by ToMK_. A ToMK_ value other
        // than 0, 1 or 2 is counted only in total_.
        ds.add("select count(*) as total_,");
        ds.add("sum(case when ToMK_=0 then 1 else 0 end) as wait_schedule_,");
        ds.add("sum(case when ToMK_=1 then 1 else 0 end) as scheduled_,");
        ds.add("sum(case when ToMK_=2 then 1 else 0 end) as not_need_schedule_");
        ds.add(" from %s", "OrdH");
        ds.addWhere()
                .eq("CorpNo_", corpNo)
                .between("TBDate_", date.toMonthBof(), date.toMonthEof())
                .eq("Status_", 1)
                .neq("Process_", 2)
                .build();
        ds.openReadonly();
        try (Jedis redis = JedisFactory.getJedis()) {
            // 设置HashKey为:MK_Status_
            redis.hset(key, "MK_Status_", ds.json());
        }
    }


    /**
     * 本月订单统计数据
     */
    @Description("本月订单统计数据")
    private void updateTranMKStatis(IHandle handle, String corpNo, String key) {
        Datetime date = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // The inner query reduces each order to the minimum MKFinish_ over its lines. An order
        // therefore counts as done only when every one of its lines has MKFinish_ > 0.
        ds.add("select count(*) as total_,");
        ds.add("sum(case when MKFinish_=0 then 1 else 0 end) as undone_,");
        ds.add("sum(case when MKFinish_>0 then 1 else 0 end) as done_ from (");
        ds.add("select h.TBNo_,min(b.MKFinish_) as MKFinish_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.addWhere()
                .eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", date.toMonthBof(), date.toMonthEof())
                .eq("h.ToMK_", 1)
                .eq("h.Status_", 1)
                .build();
        ds.add("group by h.TBNo_) tmp");
        ds.openReadonly();
        DataSet result = new DataSet().append();
        double total = ds.getDouble("total_");
        // 总数为0说明是没有数据
        if (total != 0) {
            // done_ is a percentage of orders. For example, 3 done out of 8 gives 37.5 before
            // Utils.roundTo at scale -1 is applied.
            double done = Utils.roundTo(ds.getDouble("done_") / total * 100, -1);
            // Guards against a percentage above 100, in which case done_ is set to 100 and undone_
            // to 0.
            if (done > 100) {
                result.setValue("done_", 100).setValue("undone_", 0);
            } else {
                // undone_ is taken from the done_ value already stored, so the two fields add up
                // to 100 apart from rounding.
                result.setValue("done_", done).setValue("undone_", Utils.roundTo(100 - result.getDouble("done_"), -1));
            }
        } else {
            // With no orders, both fields are written as the string "0" rather than as numbers.
            result.setValue("done_", "0").setValue("undone_", "0");
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            // 设置HashKey为:MK_Statis_
            redis.hset(key, "MK_Statis_", result.json());
        }
    }


    /**
     * 库存数据
     */
    @Description("库存数据")
    private void updateStockData(IHandle handle, String corpNo, String key) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Groups stock by Class1_. stock_amount_ is InUP_ times Stock_. dull_amount_ counts only
        // parts whose LastUpdate_, or AppDate_ when LastUpdate_ is null, is six or more months
        // ago. Only parts with Used_ below 2 and nonzero stock are included, and the groups are
        // sorted by value, highest first.
        ds.add("select pi.Class1_,");
        ds.add("sum(case when ps.Stock_<> 0 then pi.InUP_*ps.Stock_ else 0 end) as stock_amount_,");
        ds.add("sum(case when timestampdiff(month,ifnull(ps.LastUpdate_,ps.AppDate_),now())>=6 then pi.InUP_*ps.Stock_ else 0 end) as dull_amount_");
        ds.add("from %s pi inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartInfo", "PartStock");
        ds.addWhere()
                .eq("pi.CorpNo_", corpNo)
                .lt("pi.Used_", 2)
                .neq("ps.Stock_", 0)
                .build();
        ds.add("group by CLass1_ ");
        ds.add("order by stock_amount_ desc");
        ds.openReadonly();

        // Both totals cover every group, so the 其他 row can hold whatever the first four groups
        // leave out.
        double total = ds.records().stream().mapToDouble(row -> row.getDouble("stock_amount_")).sum();
        double dullTotal = ds.records().stream().mapToDouble(row -> row.getDouble("dull_amount_")).sum();

        DataSet result = new DataSet();
        // When the total is zero or less, an empty DataSet is written to stock_data_.
        if (total > 0) {
            // 总值大于0，取前4个大类，其余归为其他
            ds.first();
            double stockAomuntSum = 0.0;
            double dullStockAmountSum = 0.0;
            while (ds.fetch()) {
                // 如果记录序号大于4，则退出循环
                if (ds.recNo() > 4) {
                    result.append()
                            .setValue("Class1_", "其他")
                            .setValue("stock_amount_", Utils.roundTo(total - stockAomuntSum, -2))
                            .setValue("dull_amount_", Utils.roundTo(dullTotal - dullStockAmountSum, -2));
                    break;
                }

                double stockAmount = ds.getDouble("stock_amount_");
                double dullAmount = ds.getDouble("dull_amount_");
                stockAomuntSum = stockAomuntSum + stockAmount;
                dullStockAmountSum = dullStockAmountSum + dullAmount;

                result.append()
                        .setValue("Class1_", ds.current().hasValue("Class1_") ? ds.getString("Class1_") : "未知")
                        .setValue("stock_amount_", Utils.roundTo(stockAmount, -2))
                        .setValue("dull_amount_", Utils.roundTo(dullAmount, -2));
            }
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            // 设置HashKey为:stock_data_
            redis.hset(key, "stock_data_", result.json());
        }
    }


    /**
     * 订单进度详情
     */
    @Description("订单进度详情")
    private void updateProcess(IHandle handle, String corpNo, String key) {
        Datetime date = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // Takes orders of enabled customers from the start of the month two months back to the end
        // of this month, excluding Process_ = 2. Rows are sorted oldest first and capped at 100.
        ds.add("select ci.ShortName_ as Name_,oh.DeptCode_,oh.OutDate_,oh.ToWK_ from %s oh", "OrdH");
        ds.add("inner join %s ci on oh.CorpNo_=ci.CorpNo_ and oh.CusCode_=ci.Code_", "cusinfo");
        ds.addWhere()
                .eq("oh.CorpNo_", corpNo)
                .between("oh.TBDate_", date.inc(Datetime.DateType.Month, -2).toMonthBof(), date.toMonthEof())
                .eq("oh.Status_", 1)
                .eq("oh.ToMK_", 1)
                .eq("ci.Disable_", 0)
                .neq("oh.Process_", 2)
                .build();
        ds.add("order by oh.TBDate_, oh.TBNo_");
        ds.setMaximum(100);
        ds.openReadonly();

        // 派工状态
        Map<String, String> statusMap = Map.of("0", "待派工", "1", "已派工", "2", "不需派工");

        // Loads departments as one batch so that each row's DeptCode_ is resolved from this cache
        // rather than by its own query.
        BatchCache<DeptEntity> dept = EntityQuery.findBatch(handle, DeptEntity.class);
        while (ds.fetch()) {
            // The display fields are added to the query rows in place, and the whole result set is
            // then written as JSON.
            ds.setValue("format_date_", ds.getDatetime("OutDate_").getMonthDay());
            String deptName = dept.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            ds.setValue("dept_name_", deptName);
            ds.setValue("status_", statusMap.get(ds.getString("ToWK_")));
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            // 设置HashKey为:process_
            redis.hset(key, "process_", ds.json());
        }
    }


    /**
     * 生产产值
     */
    @Description("生产产值")
    private void updateMKValue(IHandle handle, String corpNo, String key) {
        Datetime date = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // Adds up MakeNum_ and OutNum_ per TBDate_ month for twelve months, keyed as a yyyy-MM
        // string.
        ds.add("select date_format(h.TBDate_,'%Y-%m') as date_,sum(b.MakeNum_) as num_,");
        ds.add("sum(b.OutNum_) as out_num_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.addWhere()
                .eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", date.inc(Datetime.DateType.Month, -11).toMonthBof(), date.toMonthEof())
                .eq("h.ToMK_", 1)
                .eq("h.Final_", 1)
                .eq("b.Final_", 1)
                .build();
        ds.add("group by date_");
        ds.openReadonly();

        DataSet result = new DataSet();
        // Only the latest six months are written, oldest first. If the current month is June, the
        // rows run from January to June.
        for (int i = 5; i >= 0; i--) {
            Datetime monthTime = date.inc(Datetime.DateType.Month, -i);
            String month = monthTime.format("yyyy-MM");
            // The match works because yyyy-MM gives the same text as the SQL format '%Y-%m'. A
            // month with no orders gets a zero row, so the output always has six entries.
            if (ds.locate("date_", month)) {
                result.append().copyRecord(ds.current());
            } else {
                result.append()
                        .setValue("date_", month)
                        .setValue("num_", 0)
                        .setValue("out_num_", 0);
            }

            // Applies to the row just appended, whether it was copied or filled with zeros.
            result.setValue("num_", Utils.roundTo(result.getDouble("num_"), -2))
                    .setValue("out_num_", Utils.roundTo(result.getDouble("out_num_"), -2));
            result.setValue("format_date_", month);
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            // 设置HashKey为:MK_value_
            redis.hset(key, "MK_value_", result.json());
        }
    }


    /**
     * 客户订单数量排名
     */
    @Description("客户订单数量排名")
    private void updateMKCusRank(IHandle handle, String corpNo, String key) {
        Datetime date = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // Counts this calendar year's orders per customer (ToMK_ = 1, Status_ = 1). It groups by
        // customer code, lists by count, highest first, and keeps the top ten.
        ds.add("select ci.Name_,count(*) as num_ from %s h", "OrdH");
        ds.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        ds.addWhere()
                .eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", new Datetime(date.getYear() + "-01-01"), new Datetime(date.getYear() + "-12-31"))
                .eq("h.ToMK_", 1)
                .eq("h.Status_", 1)
                .build();
        ds.add("group by ci.Code_");
        ds.add("order by num_ desc");
        ds.setMaximum(10);
        ds.openReadonly();

        try (Jedis redis = JedisFactory.getJedis()) {
            // 设置HashKey为:MK_cus_rank_
            redis.hset(key, "MK_cus_rank_", ds.json());
        }
    }
}
