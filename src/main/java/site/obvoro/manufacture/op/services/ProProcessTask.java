/*
 * Works out production progress for a group of order lines and is meant to run as a Callable on
 * its own thread. call opens a separate AppSession for the handle's account set and user. It runs
 * three read-only queries limited by the same where fragment: earliest BA pick date per line,
 * scrap and rework totals per line, and transfer-out totals per process. The results are returned
 * in a ProProcessData record built from plain DataSets and maps.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 一组订单明细的生产进度（供查询分组并行执行）：条件 where 为 (b.OrdNo_='..' and b.OrdIt_=..)or(...) 的形式。
 * 取回领料单（BA）的最早领料日期、已生效报工单的报废数量与重工数量（以 "单号;单序" 为键）、各制程的报工转出数量。
 * 每组以自己的连线查询，不与其它组共用。
 */
public class ProProcessTask implements Callable<ProProcessTask.ProProcessData> {
    private final IHandle handle;
    /**
     * Inserted into the SQL text as is; it must be a complete condition that uses the alias b,
     * which all three queries give to their detail table.
     */
    private final String where;
    private final boolean withRework;

    /**
     * srcapNum and reworkNum are keyed "OrdNo;It"; baList and proDay hold one row per line, and
     * one row per line and process.
     */
    public record ProProcessData(DataSet baList, Map<String, Double> srcapNum, Map<String, Double> reworkNum,
            DataSet proDay) {
    }

    public ProProcessTask(IHandle handle, String where) {
        this(handle, where, true);
    }

    /** withRework 为 false 时不取重工数量 */
    public ProProcessTask(IHandle handle, String where, boolean withRework) {
        this.handle = handle;
        this.where = where;
        this.withRework = withRework;
    }

    @Override
    public ProProcessData call() {
        // The session is closed when call returns, so the results are copied into new DataSets
        // before the return.
        try (AppSession session = new AppSession(handle.getCorpNo(), handle.getUserCode(),
                handle.getSession().getUserName())) {
            Handle owner = new Handle(session);
            String corpNo = handle.getCorpNo();

            MysqlQuery ba = new MysqlQuery(owner);
            // %s in add is filled with the table name; min(h.TBDate_) is the earliest BA document
            // date for each line.
            ba.add("select b.OrdNo_,b.OrdIt_,min(h.TBDate_) as TBDate_ from %s h", "TranC2H");
            ba.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
            ba.add("where h.CorpNo_='%s' and h.TB_='BA' and h.Status_=1 and (%s)", corpNo, where);
            ba.add("group by b.OrdNo_,b.OrdIt_");
            ba.openReadonly();

            MysqlQuery op = new MysqlQuery(owner);
            op.add("select b.OrdNo_,b.OrdIt_,sum(b.SrcapNum_) as SrcapNum_,sum(b.ReworkNum_) as ReworkNum_ from %s h", "ProDayH");
            op.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
            // Status_=1 limits both report queries to headers whose status is 1.
            op.add("where h.CorpNo_='%s' and h.Status_=1 and (%s)", corpNo, where);
            op.add("group by b.OrdNo_,b.OrdIt_");
            op.openReadonly();
            Map<String, Double> srcapNum = new HashMap<>();
            Map<String, Double> reworkNum = new HashMap<>();
            for (DataRow row : op) {
                String key = row.getString("OrdNo_") + ";" + row.getInt("OrdIt_");
                srcapNum.put(key, row.getDouble("SrcapNum_"));
                // When withRework is false, reworkNum comes back as an empty map, not null.
                if (withRework)
                    reworkNum.put(key, row.getDouble("ReworkNum_"));
            }

            MysqlQuery proDay = new MysqlQuery(owner);
            // min(b.It_) gives the lowest report line number in each group, and transfer-out is
            // summed under the name Num_.
            proDay.add("select b.OrdNo_,b.OrdIt_,b.ProcCode_,bp.Name_,min(b.It_) as It_,sum(b.OutNum_) as Num_ from %s h",
                    "ProDayH");
            proDay.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
            // A left join keeps process codes that have no BOMProcess row; their Name_ is null.
            proDay.add("left join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");
            proDay.add("where h.CorpNo_='%s' and h.Status_=1 and (%s)", corpNo, where);
            proDay.add("group by b.OrdNo_,b.OrdIt_,b.ProcCode_,bp.Name_");
            proDay.openReadonly();

            // The returned DataSets are new objects filled from the query results, so callers do
            // not depend on the session-bound queries.
            DataSet baList = new DataSet().appendDataSet(ba);
            DataSet days = new DataSet().appendDataSet(proDay);
            return new ProProcessData(baList, srcapNum, reworkNum, days);
        }
    }
}
