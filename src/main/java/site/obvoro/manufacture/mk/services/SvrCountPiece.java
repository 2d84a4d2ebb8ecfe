/*
 * Summarizes approved piece-work records (WorkPiece rows with Final_=1) in four ways: per worker
 * (optionally per day), line detail, per order line, and per worker, process and step within one
 * order line. Each public method reads its filters from the head of dataIn and builds SQL with ?
 * placeholders and a params list in the same order. It starts the WHERE clause through where(), so
 * company, approval and date range are always applied, then appends the result to dataOut. Worker,
 * department, process and step names are filled in afterwards from batch caches rather than
 * through joins.
 */
package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.WorkStepEntity;

/**
 * 员工计件统计：已审核的员工计件记录（WorkPiece）按员工、按日、按订单汇总，及其明细
 */
@Component
@Scope("prototype")
public class SvrCountPiece extends CustomService {

    /**
     * 按员工统计（WorkDate_ 为 true 时按员工、按日统计）：日期范围 DateFrom_~DateTo_，员工 WorkerCode_、部门
     * DeptCode_、制程 ProcCode_；FnlDate 为 true 时按审核日期统计
     */
    public boolean search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("DateFrom_"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("DateTo_"));
        // FnlDate switches the date filter, and with WorkDate_ also the grouping, from the work
        // date to the date part of UpdateDate_, which is taken as the approval date.
        boolean byFnlDate = headIn.getBoolean("FnlDate");
        boolean byDay = headIn.getBoolean("WorkDate_");
        String dateField = byFnlDate ? "date(w.UpdateDate_)" : "w.WorkDate_";

        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select w.HCode_,hr.DeptCode_,");
        // The day column is selected so the per-day grouping can return it. With FnlDate it comes
        // back as FnlDate instead of WorkDate_.
        if (byDay)
            sql.append(byFnlDate ? "date(w.UpdateDate_) as FnlDate," : "w.WorkDate_,");
        sql.append("sum(w.Num_) as Num_,sum(w.Amount_) as Amount_,sum(w.WorkHour_) as WorkHour_ from WorkPiece w ");
        sql.append("left join p_hr hr on w.CorpNo_=hr.CorpNo_ and w.HCode_=hr.Code_ ");
        where(sql, params, headIn, dateField);
        // where() has already written the "where" keyword, so these optional filters start with "
        // and". Their parameters follow those of where().
        if (headIn.hasValue("DeptCode_")) {
            sql.append(" and hr.DeptCode_=?");
            params.add(headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            sql.append(" and w.ProcCode_=?");
            params.add(headIn.getString("ProcCode_"));
        }
        // Example: with byDay and byFnlDate this yields " group by w.HCode_,date(w.UpdateDate_)
        // order by date(w.UpdateDate_)"; %1$s repeats the same expression in both places.
        sql.append(byDay ? String.format(" group by w.HCode_,%1$s order by %1$s", dateField)
                : " group by w.HCode_ order by w.HCode_");
        // A MaxRecord_ of 0 means no limit. The limit value is added last, matching its place at
        // the end of the SQL.
        if (headIn.getInt("MaxRecord_") > 0) {
            sql.append(" limit ?");
            params.add(headIn.getInt("MaxRecord_"));
        }
        DataSet dataOut = dataOut().appendDataSet(ParamQuery.open(this, sql.toString(), params.toArray()));

        // Names are looked up per row by code after the query. The department uses hr.DeptCode_
        // from the p_hr join, so a worker with no p_hr row gets no department code.
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("WorkerName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));
            dataOut.setValue("DeptName_", deptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));
        }
        return true;
    }

    /**
     * 计件明细：日期范围 WorkDate_~WorkDateTo_（FnlDate 为 true 时为审核日期），员工 WorkerCode_
     */
    public boolean detail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("计件日期不允许为空！", !headIn.hasValue("WorkDate_"));
        // Only WorkDate_ is required. Without WorkDateTo_ the range ends on the same day, so a
        // single date lists just that day.
        String dateField = headIn.getBoolean("FnlDate") ? "date(w.UpdateDate_)" : "w.WorkDate_";
        // The range is repacked as DateFrom_, DateTo_ and WorkerCode_ because those are the names
        // where() reads.
        DataRow range = DataRow.of("DateFrom_", headIn.getString("WorkDate_"), "DateTo_",
                headIn.hasValue("WorkDateTo_") ? headIn.getString("WorkDateTo_") : headIn.getString("WorkDate_"),
                "WorkerCode_", headIn.getString("WorkerCode_"));

        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select w.WorkDate_,date(w.UpdateDate_) as FnlDate,w.HCode_,w.TBNo_,w.It_,");
        sql.append("w.PartCode_,pi.Desc_,pi.Spec_,w.ProcCode_,w.StepCode_,w.Num_,w.StepTimes_,w.StepWage_,w.Amount_,");
        sql.append("w.WorkHour_,w.Remark_,b.Remark_ as RemarkB from WorkPiece w ");
        sql.append("left join PartInfo pi on w.CorpNo_=pi.CorpNo_ and w.PartCode_=pi.Code_ ");
        sql.append("left join OrdB b on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.TBNo_ and w.It_=b.It_ ");
        where(sql, params, range, dateField);
        // UID_ is the last sort key, which keeps one worker's records for one day in a stable
        // order.
        sql.append(String.format(" order by %s,w.HCode_,w.UID_", dateField));
        DataSet dataOut = dataOut().appendDataSet(ParamQuery.open(this, sql.toString(), params.toArray()));
        // Fills in WorkerName_, ProcName_ and StepName_.
        names(dataOut, "WorkerName_");
        return true;
    }

    /**
     * 按订单统计：日期范围 DateFrom_~DateTo_，订单号、商品编号、品名、规格包含 SearchText_
     */
    public boolean searchByOrder() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("DateFrom_"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("DateTo_"));

        List<Object> params = new ArrayList<>();
        // Each group is one order line, so every joined OrdB row in a group is the same line. max
        // therefore simply returns that line's MakeNum_ through the grouping.
        StringBuilder sql = new StringBuilder("select w.TBNo_,w.It_,w.PartCode_,pi.Desc_,pi.Spec_,max(b.MakeNum_) as MakeNum_,");
        sql.append("sum(w.Num_) as Num_,sum(w.Amount_) as Amount_,sum(w.WorkHour_) as WorkHour_ from WorkPiece w ");
        sql.append("left join PartInfo pi on w.CorpNo_=pi.CorpNo_ and w.PartCode_=pi.Code_ ");
        sql.append("left join OrdB b on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.TBNo_ and w.It_=b.It_ ");
        where(sql, params, headIn, "w.WorkDate_");
        // The same %text% pattern is added four times, once for each ? in the OR group, and in the
        // same order.
        if (headIn.hasValue("SearchText_")) {
            sql.append(" and (w.TBNo_ like ? or w.PartCode_ like ? or pi.Desc_ like ? or pi.Spec_ like ?)");
            for (int i = 0; i < 4; i++)
                params.add("%" + headIn.getString("SearchText_") + "%");
        }
        sql.append(" group by w.TBNo_,w.It_,w.PartCode_,pi.Desc_,pi.Spec_ order by w.TBNo_,w.It_");
        dataOut().appendDataSet(ParamQuery.open(this, sql.toString(), params.toArray()));
        return true;
    }

    /**
     * 订单统计明细：订单 TBNo_ 序 It_ 在日期范围 DateFrom_~DateTo_ 内按员工、制程、工序、工价汇总
     */
    public boolean searchByOrderDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Only TBNo_ is checked here. It_, DateFrom_ and DateTo_ are still read, by this method
        // and by where(), so callers pass them too.
        DataValidateException.stopRun("订单单号不允许为空！", !headIn.hasValue("TBNo_"));

        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select w.HCode_,w.ProcCode_,w.StepCode_,w.StepWage_,sum(w.Num_) as Num_,");
        sql.append("sum(w.Amount_) as Amount_,sum(w.WorkHour_) as WorkHour_ from WorkPiece w ");
        where(sql, params, headIn, "w.WorkDate_");
        // These conditions come after where(), so their parameters are added after its parameters
        // to keep the ? order.
        sql.append(" and w.TBNo_=? and w.It_=?");
        params.add(headIn.getString("TBNo_"));
        params.add(headIn.getInt("It_"));
        sql.append(" group by w.HCode_,w.ProcCode_,w.StepCode_,w.StepWage_ order by w.HCode_,w.ProcCode_,w.StepCode_");
        DataSet dataOut = dataOut().appendDataSet(ParamQuery.open(this, sql.toString(), params.toArray()));
        // This method writes the worker name under WorkderName_, while detail writes it under
        // WorkerName_.
        names(dataOut, "WorkderName_");
        return true;
    }

    /** 本帐套已审核的计件，日期栏位 dateField 在 DateFrom_~DateTo_ 内，员工 WorkerCode_（有值时） */
    private void where(StringBuilder sql, List<Object> params, DataRow headIn, String dateField) {
        // The company goes first, then the two date bounds. between includes both ends, so the end
        // day itself is counted. DateTo_ may carry a time, which toFastDate drops.
        sql.append(String.format("where w.CorpNo_=? and w.Final_=1 and %s between ? and ?", dateField));
        params.add(getCorpNo());
        params.add(new FastDate(headIn.getString("DateFrom_")).getDate());
        params.add(new Datetime(headIn.getString("DateTo_")).toFastDate().getDate());
        // The worker filter is optional and is applied only when WorkerCode_ has a value.
        if (headIn.hasValue("WorkerCode_")) {
            sql.append(" and w.HCode_=?");
            params.add(headIn.getString("WorkerCode_"));
        }
    }

    /** 员工（栏位 workerNameField）、制程、工序名称 */
    private void names(DataSet dataOut, String workerNameField) {
        // Uses one batch cache per code type. Each row must contain HCode_, ProcCode_ and
        // StepCode_, so every query that calls this selects those columns.
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<WorkStepEntity> stepBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue(workerNameField, phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));
            dataOut.setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("ProcCode_")));
            dataOut.setValue("StepName_", stepBatch.getOrDefault(WorkStepEntity::getStepName_, dataOut.getString("StepCode_")));
        }
    }
}
