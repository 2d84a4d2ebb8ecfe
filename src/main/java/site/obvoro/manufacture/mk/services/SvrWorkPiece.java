/*
 * Keeps a company's piece-work records (the WorkPiece table) and covers their full life: filtered
 * searches whose rows get process, step and staff names from batch caches, and several ways to
 * create records (QR scan, manual lists, dispatch plans, repair process details, step imports and
 * copies). It also edits, saves and deletes them, audits and unaudits them in transactions, and
 * rolls audited records into a work report through a local service. Most create paths share one
 * default chain: FinishPartRate_ and Rate1_ come from the newest earlier record (getLastRate), and
 * StepWage_ comes from getLastStepWage with the step master wage as a last fallback. Amount_ is
 * Num_ × StepWage_ × FinishPartRate_ × StepTimes_, rounded to two decimals. Every single-record
 * lookup goes through openPiece, which scopes by the current CorpNo_ and stops the call when the
 * UID_ is missing, and records with Final_ set cannot be modified, saved or deleted.
 */
package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.StepQuotationGrade;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.admin.options.user.BomStaffCode;
import site.obvoro.common.admin.options.user.ShowAllMake;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Workpiece;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.WorkStepEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.manufacture.repair.entity.ProcessDetailsEntity;
import site.obvoro.manufacture.repair.entity.RepairInformationEntity;

/**
 * Prototype scope makes Spring build a new instance for each lookup of this service.
 */
@LastModified(main = "李明", name = "李明", date = "2024-03-21")
@Component
@Scope("prototype")
public class SvrWorkPiece extends CustomService {

    /**
     * Plugin hook that audit calls once per record, after the Final_ check and before the record
     * is marked audited; an exception thrown here leaves the loop before tx.commit, so no record
     * in that audit call is committed.
     */
    public interface SvrWorkPiece_auditImpl extends PluginsImpl {
        void audit_attachValidate(IHandle handle, MysqlQuery workpiece) throws DataException;
    }

    /**
     * Reads filters from the input head, runs one read-only join query into dataOut, then walks
     * the result to add names, optional finished counts and, on export, the matching dispatch plan
     * number.
     */
    public boolean search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("DateFrom_"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("DateTo_"));
        FastDate dateFrom = headIn.getFastDate("DateFrom_");
        FastDate dateTo = headIn.getFastDate("DateTo_");
        // The span is counted in days, so a range of 366 days is rejected while 365 passes.
        DataValidateException.stopRun("时间查询范围不允许超过1年", dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
        BuildQuery f = new BuildQuery(this);
        f.byField("w.CorpNo_", this.getCorpNo());
        f.byBetween("w.WorkDate_", dateFrom, dateTo);
        // The Final_ filter is added on every call, so a search returns either audited or
        // unaudited records, never both.
        f.byField("w.Final_", headIn.getBoolean("Final_"));
        if (headIn.hasValue("TBNo_")) {
            f.byField("w.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            f.byField("w.It_", headIn.getString("It_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // byLink matches the search text against any of the five listed columns: part code,
            // part description, part spec, remark or work report number.
            f.byLink(new String[]{"w.PartCode_", "pi.Desc_", "pi.Spec_", "w.Remark_", "w.OPNo_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f.byField("w.ProcCode_", headIn.getString("ProcCode_"));
        }
        // 员工只能看见自己录入的记录
        if (!ShowAllMake.isOn(this)) {
            f.byField("w.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("WorkerCode_")) {
            f.byField("w.HCode_", headIn.getString("WorkerCode_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            // hr is a left join, so records whose HCode_ has no staff row pass unless a department
            // is given; with DeptCode_ set, such records drop out.
            f.byField("hr.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ToOP_")) {
            f.byField("w.ToOP_", headIn.getString("ToOP_"));
        }
        f.add("select w.UID_,w.WorkDate_,w.TBNo_,w.It_,w.PartCode_,w.HCode_,w.ProcCode_,w.StepCode_,w.Rate1_,w.Num_,");
        f.add("w.SrcapNum_,w.StepTimes_,w.StepWage_,w.WorkHour_,w.Amount_,w.Final_,w.ToOP_,w.Remark_,");
        f.add("w.FinishPartRate_,date_format(w.UpdateDate_,'%Y-%m-%d') as FnlDate,");
        f.add("pi.Desc_,pi.Spec_,pi.Class1_,pi.Class2_,pi.Class3_");
        // For company 224005 the OrdB columns and join are left out, so its records need no
        // matching order line; for every other company the inner join at the next check drops any
        // record without an OrdB row.
        if (!"224005".equals(this.getCorpNo())) {
            f.add(",b.MakeNum_,b.InNum_,b.Remark_ as Remark,date_format(b.FinishDate_,'%Y-%m-%d') as FinishDate");
        }
        // 导出加字段
        if (headIn.getBoolean("isExport")) {
            // ManageNo_ comes from the order header, which is joined only in export mode, so the
            // column and the join must stay behind the same flag.
            f.add(",h.ManageNo_");
        }
        f.add("from %s w", "WorkPiece");
        f.add("inner join %s pi on w.CorpNo_=pi.CorpNo_ and w.PartCode_=pi.Code_", "PartInfo");
        if (!"224005".equals(this.getCorpNo())) {
            // Inner join: a record whose TBNo_/It_ has no OrdB line is not returned for these
            // companies.
            f.add("inner join %s b on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.TBNo_ and w.It_=b.It_", "OrdB");
        }
        // 导出加表
        if (headIn.getBoolean("isExport")) {
            f.add("inner join %s h on w.CorpNo_=h.CorpNo_ and w.TBNo_=h.TBNo_", "OrdH");
        }
        f.add("left join %s hr on w.CorpNo_=hr.CorpNo_ and w.HCode_=hr.Code_", "p_hr");
        f.setOrderText("order by w.UID_");

        // openReadonly gives a result that is copied into dataOut; the rows are then changed in
        // dataOut, not in the query.
        MysqlQuery cdsTmp = f.openReadonly();
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);

        // Each batch cache resolves a code to its entity on demand, so the loop below does not run
        // one query per name per row.
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        // WorkInfo is built on every call but is only asked for finished counts in the HengWang
        // branch.
        WorkInfo wi = new WorkInfo(this);
        Map<String, String> map = null;
        // The order-line to dispatch-plan map is built only for exports with at least one row; in
        // export mode it is never null when the loop reads it, because an empty result skips the
        // loop anyway.
        if (headIn.getBoolean("isExport") && !dataOut.eof()) {
            MysqlQuery mapQuery = new MysqlQuery(this);
            map = new HashMap<>();
            List<String> ordNos = new ArrayList<>();
            dataOut.first();
            while (dataOut.fetch()) {
                String ordNo = dataOut.getString("TBNo_");
                // Collects distinct order numbers for the IN clause; contains on a list is linear,
                // so large exports pay a quadratic cost here.
                if (!ordNos.contains(ordNo)) {
                    ordNos.add(ordNo);
                }
            }
            // The map key is "OrdNo_;OrdIt_" built in SQL, and it must match the key format built
            // in Java at the export step below.
            mapQuery.add("select TBNo_,concat(OrdNo_,';',OrdIt_) as mapKey from %s", "WorkPlan");
            mapQuery.addWhere().eq("CorpNo_", this.getCorpNo()).in("OrdNo_", ordNos).build();
            mapQuery.open();
            while (mapQuery.fetch()) {
                // Only the first plan row returned for a given order line is kept; later plans for
                // the same line are ignored, and with no ORDER BY the row returned first is not
                // fixed.
                if (!map.containsKey(mapQuery.getString("mapKey"))) {
                    map.put(mapQuery.getString("mapKey"), mapQuery.getString("TBNo_"));
                }
            }
        }

        // 字段赋值
        dataOut.first();
        while (dataOut.fetch()) {
            // 制程名称
            String procCode = dataOut.getString("ProcCode_");
            // getOrDefault returns the name for the code, or the default when the code is unknown,
            // so every row gets a ProcName_ value.
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);
            // 员工名称
            dataOut.setValue("WorkderName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));

            String tbNo = dataOut.getString("TBNo_");
            int it = dataOut.getInt("It_");
            String stepCode = dataOut.getString("StepCode_");
            // 工序名称
            dataOut.setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, stepCode));

            // 工序已计件数量
            if (StdCommon.CUSTOMER_HengWang(this)) {
                // FinishNum is filled only when StdCommon.CUSTOMER_HengWang is true; for other
                // companies the column is absent from the output.
                dataOut.setValue("FinishNum", wi.getFinishNum(tbNo, it, stepCode));
            }

            if (headIn.getBoolean("isExport")) {
                // Rebuilds the SQL key: order number OD001 with item 2 gives "OD001;2", and a hit
                // stores that plan's TBNo_ as wkNo_.
                String key = tbNo + ";" + it;
                if (map.containsKey(key)) {
                    dataOut.setValue("wkNo_", map.get(key));
                }
            }
        }
        return true;
    }

    // 计件查询，附带维修单备注
    public DataSet searchFromRepair(IHandle handle, DataRow headIn) throws DataException {
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("DateFrom_"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("DateTo_"));
        FastDate dateFrom = headIn.getFastDate("DateFrom_");
        FastDate dateTo = headIn.getFastDate("DateTo_");
        DataValidateException.stopRun("时间查询范围不允许超过1年", dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
        BuildQuery f = new BuildQuery(this);
        f.byField("w.CorpNo_", this.getCorpNo());
        f.byBetween("w.WorkDate_", dateFrom, dateTo);
        f.byField("w.Final_", headIn.getBoolean("Final_"));
        if (headIn.hasValue("TBNo_")) {
            f.byField("w.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            f.byField("w.It_", headIn.getString("It_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"w.PartCode_", "pi.Desc_", "pi.Spec_", "w.Remark_", "w.OPNo_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f.byField("w.ProcCode_", headIn.getString("ProcCode_"));
        }
        // 员工只能看见自己录入的记录
        if (!ShowAllMake.isOn(this)) {
            f.byField("w.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("WorkerCode_")) {
            f.byField("w.HCode_", headIn.getString("WorkerCode_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("hr.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ToOP_")) {
            f.byField("w.ToOP_", headIn.getString("ToOP_"));
        }
        f.add("select w.UID_,w.WorkDate_,w.TBNo_,w.It_,w.PartCode_,w.HCode_,w.ProcCode_,w.StepCode_,w.Rate1_,w.Num_,");
        f.add("w.SrcapNum_,w.StepTimes_,w.StepWage_,w.WorkHour_,w.Amount_,w.Final_,w.ToOP_,w.Remark_,");
        f.add("w.FinishPartRate_,date_format(w.UpdateDate_,'%Y-%m-%d') as FnlDate,");
        f.add("pi.Desc_,pi.Spec_,pi.Class1_,pi.Class2_,pi.Class3_,");
        f.add("b.MakeNum_,b.InNum_,b.Remark_ as Remark,date_format(b.FinishDate_,'%Y-%m-%d') as FinishDate");
        // 导出加字段
        if (headIn.getBoolean("isExport")) {
            f.add(",h.ManageNo_");
        }
        f.add("from %s w", "WorkPiece");
        f.add("left join %s pi on w.CorpNo_=pi.CorpNo_ and w.PartCode_=pi.Code_", "PartInfo");
        // Left join here, unlike search, so repair-based records with no order line still appear,
        // with null order columns.
        f.add("left join %s b on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.TBNo_ and w.It_=b.It_", "OrdB");
        // 导出加表
        if (headIn.getBoolean("isExport")) {
            f.add("left join %s h on w.CorpNo_=h.CorpNo_ and w.TBNo_=h.TBNo_", "OrdH");
        }
        f.add("left join %s hr on w.CorpNo_=hr.CorpNo_ and w.HCode_=hr.Code_", "p_hr");
        f.setOrderText("order by w.UID_");

        MysqlQuery cdsTmp = f.openReadonly();
        // The rows are returned to the caller in a fresh DataSet; nothing is written to this
        // service's dataOut.
        DataSet dataOut = new DataSet().appendDataSet(cdsTmp);

        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        // Repair information is looked up by TBNo_, which for repair-based records holds the
        // repair number.
        BatchCache<RepairInformationEntity> repairList = EntityQuery.findBatch(handle, RepairInformationEntity.class);

        // 字段赋值
        dataOut.first();
        while (dataOut.fetch()) {
            String tbNo = dataOut.getString("TBNo_");
            // 当是显示状态的时候，若为制令单，则从结果中删除
            if (headIn.getBoolean("show_status_")
                    && (tbNo.startsWith(TBType.MK.name()) || tbNo.startsWith(TBType.OD.name()))) {
                // With show_status_ set, rows whose number starts with the MK or OD prefix are
                // removed from the result, so only repair-based records remain.
                dataOut.delete();
                continue;
            }
            // 制程名称
            String procCode = dataOut.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);
            // 员工名称
            dataOut.setValue("WorkderName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));
            // 工序名称
            String stepCode = dataOut.getString("StepCode_");
            dataOut.setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, stepCode));

            // Numbers with the MK or OD prefix are order or production numbers, not repair
            // numbers, so they skip the repair remark lookup.
            if (tbNo.startsWith(TBType.MK.name()) || tbNo.startsWith(TBType.OD.name())) {
                continue;
            }
            // When a repair row exists, its remark replaces the order line's Remark column;
            // otherwise the OrdB remark (or null) stays.
            repairList.get(tbNo).ifPresent(item -> dataOut.setValue("Remark", item.getRemark_()));
        }
        return dataOut.setOk();
    }

    // 扫码报工
    public boolean scanQrcodeAppend() throws DataException {
        DataRow headIn = dataIn().head();
        String tbno = headIn.getString("TBNo_");
        DataValidateException.stopRun("派工单号不允许为空", "".equals(tbno));
        String hCode = headIn.getString("HCode_");
        DataValidateException.stopRun("员工代码不允许为空", "".equals(hCode));
        // HCode_ may list several staff codes separated by commas; every later step handles each
        // code separately.
        String[] codeName = hCode.split(",");
        String procCode = headIn.getString("ProcCode_");
        DataValidateException.stopRun("制程代码不允许为空", "".equals(procCode));
        String stepCode = headIn.getString("StepCode_");
        DataValidateException.stopRun("工序代码不允许为空", "".equals(stepCode));
        double num = headIn.getDouble("Num_");
        DataValidateException.stopRun("数量不允许为空", "".equals(String.valueOf(num)));
        // Quantities of zero or less stop the call before any query runs.
        DataValidateException.stopRun("计件数量必须大于0！", num <= 0);

        MysqlQuery cdsTmp = new MysqlQuery(this);
        // setMaximum(0) opens an empty result over the WorkPiece columns, used only as a buffer to
        // append new rows into.
        cdsTmp.add("select * from %s where CorpNo_='%s'", "WorkPiece", this.getCorpNo());
        cdsTmp.setMaximum(0);
        cdsTmp.open();

        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        MysqlQuery ds = new MysqlQuery(this);

        // Resolves the dispatch number through WorkPlan to its order number, item, part and
        // planned quantity.
        MysqlQuery planQuery = new MysqlQuery(this);
        planQuery.add("select w.OrdNo_,w.OrdIt_,o.PartCode_,o.Num_ from %s w", "WorkPlan");
        planQuery.add("inner join %s o on w.CorpNo_=o.CorpNo_ and w.OrdNo_=o.TBNo_ and w.OrdIt_=o.It_", "OrdB");
        planQuery.addWhere().eq("w.CorpNo_", this.getCorpNo()).eq("w.TBNo_", tbno).build();
        DataSet dr = planQuery.open();
        DataValidateException.stopRun("查询不到该派工单号!", dr.eof());

        // 获取输入的计件总数，即无论员工代码填几个，计件数量都以总数为基准
        MysqlQuery sumQuery = new MysqlQuery(this);
        // Sums the quantities already recorded for this order line and step, limited to the staff
        // codes in this scan.
        sumQuery.add("select sum(Num_) as Nums from %s", "WorkPiece");
        sumQuery.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", dr.getString("OrdNo_"))
                .eq("It_", dr.getString("OrdIt_"))
                .eq("StepCode_", stepCode).in("HCode_", Arrays.asList(codeName)).build();
        sumQuery.openReadonly();

        // Example: plan quantity 100, two staff codes, 150 already recorded for them, new quantity
        // 30: total 150 + 30 × 2 = 210 is above 100 × 2 = 200, so the scan is rejected.
        double totalNums = sumQuery.getDouble("Nums") + num * codeName.length;
        if (totalNums > planQuery.getDouble("Num_") * codeName.length) {
            throw new DataQueryException("计件数量不允许大于派工数量！");
        }

        String tbNo = dr.getString("OrdNo_");
        DataValidateException.stopRun("订单单号不允许为空", "".equals(tbNo));
        String it = dr.getString("OrdIt_");
        DataValidateException.stopRun("订单单序不允许为空", "".equals(it));
        String partCode = dr.getString("PartCode_");
        DataValidateException.stopRun("商品料号不允许为空", "".equals(partCode));

        // Confirms that the order line resolved from the plan still carries that part code;
        // otherwise it throws before any record is appended.
        checkData(ds, tbNo, it, partCode);

        // 循环员工代码，批量插入计件数据
        for (String code : codeName) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("ProcCode_", procCode);
            cdsTmp.setValue("StepCode_", stepCode);
            cdsTmp.setValue("HCode_", code);
            // For companies 164003 and 204008, new records are dated the previous day; all others
            // use today.
            if ("164003".equals(this.getCorpNo()) || "204008".equals(this.getCorpNo())) {
                cdsTmp.setValue("WorkDate_", new FastDate().inc(Datetime.DateType.Day, -1));
            } else {
                cdsTmp.setValue("WorkDate_", new FastDate());
            }
            cdsTmp.setValue("TBNo_", tbNo);
            cdsTmp.setValue("It_", it);
            cdsTmp.setValue("PartCode_", partCode);

            cdsTmp.setValue("SrcapNum_", 0);
            cdsTmp.setValue("StepTimes_", 1);

            // A result of 0 means no earlier record with a nonzero wage; it is stored as 1 so the
            // amount is not forced to zero.
            double finishPartRate = getLastRate(partCode, stepCode, "FinishPartRate_");
            cdsTmp.setValue("FinishPartRate_", finishPartRate == 0 ? 1 : finishPartRate);

            double rate1 = getLastRate(partCode, stepCode, "Rate1_");
            cdsTmp.setValue("Rate1_", rate1);

            // Wage chain: audited step quotation (graded at quantity 1 when grading is on), then
            // the newest earlier record with the same Rate1_, then the step master's StepWage_; if
            // all miss, the wage stays 0.
            double stepWage = getLastStepWage(partCode, stepCode, rate1, true, 1);
            if (stepWage == 0) {
                WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                if (entity != null) {
                    stepWage = entity.getStepWage_();
                }
            }
            cdsTmp.setValue("StepWage_", stepWage);
            cdsTmp.setValue("Num_", num);
            // Reads FinishPartRate_ back from the row set just above; StepTimes_ is fixed at 1.
            // Example: 5 × 2.4 × 1 × 1 = 12.
            cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", num * stepWage * cdsTmp.getDouble("FinishPartRate_")
                    * 1));
            cdsTmp.setValue("Status_", 0);
            cdsTmp.setValue("Final_", false);

            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
        return true;
    }

    /**
     * Adds one record per input row for the head's process, step and worker, each with Num_ 1 and
     * a wage from the default chain.
     */
    public boolean append() throws DataException {
        DataRow headIn = dataIn().head();
        String procCode = headIn.getString("ProcCode_");
        DataValidateException.stopRun("制程代码不允许为空", "".equals(procCode));
        String stepCode = headIn.getString("StepCode_");
        DataValidateException.stopRun("工序代码不允许为空", "".equals(stepCode));
        String workerCode = headIn.getString("WorkerCode_");
        DataValidateException.stopRun("员工代码不允许为空", "".equals(workerCode));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s'", "WorkPiece", this.getCorpNo());
        cdsTmp.setMaximum(0);
        cdsTmp.open();

        // 缓存下所有的工序
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        MysqlQuery ds = new MysqlQuery(this);
        DataSet dataIn = dataIn();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            DataValidateException.stopRun("商品料号不允许为空", "".equals(partCode));
            String tbNo = null;
            String it = null;
            // Company 224005 skips the order number, item and part checks, so its records may have
            // no order line at all.
            if (!"224005".equals(this.getCorpNo())) {
                tbNo = dataIn.getString("TBNo_");
                DataValidateException.stopRun("订单单号不允许为空", "".equals(tbNo));
                it = dataIn.getString("It_");
                DataValidateException.stopRun("订单单序不允许为空", "".equals(it));
                // Reuses one query object for every row; checkData clears it before each lookup.
                checkData(ds, tbNo, it, partCode);
            }

            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("ProcCode_", procCode);
            cdsTmp.setValue("StepCode_", stepCode);
            cdsTmp.setValue("HCode_", workerCode);
            if ("164003".equals(this.getCorpNo()) || "204008".equals(this.getCorpNo())) {
                cdsTmp.setValue("WorkDate_", new FastDate().inc(Datetime.DateType.Day, -1));
            } else {
                cdsTmp.setValue("WorkDate_", new FastDate());
            }
            // Empty order number or item is stored as 0 instead of blank, which is the case that
            // can occur for company 224005.
            cdsTmp.setValue("TBNo_", Utils.isEmpty(dataIn.getString("TBNo_")) ? 0 : dataIn.getString("TBNo_"));
            cdsTmp.setValue("It_", Utils.isEmpty(dataIn.getString("It_")) ? 0 : dataIn.getString("It_"));
            cdsTmp.setValue("PartCode_", partCode);

            cdsTmp.setValue("SrcapNum_", 0);
            cdsTmp.setValue("StepTimes_", 1);
            double finishPartRate = getLastRate(partCode, stepCode, "FinishPartRate_");
            cdsTmp.setValue("FinishPartRate_", finishPartRate == 0 ? 1 : finishPartRate);
            double rate1 = getLastRate(partCode, stepCode, "Rate1_");
            cdsTmp.setValue("Rate1_", rate1);

            double stepWage = getLastStepWage(partCode, stepCode, rate1, true, 1);
            if (stepWage == 0) {
                WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                if (entity != null) {
                    stepWage = entity.getStepWage_();
                }
            }
            cdsTmp.setValue("StepWage_", stepWage);
            cdsTmp.setValue("Num_", 1);
            cdsTmp.setValue("Amount_",
                    Utils.formatFloat("0.##", 1 * stepWage * cdsTmp.getDouble("FinishPartRate_") * 1));
            cdsTmp.setValue("Status_", 0);
            cdsTmp.setValue("Final_", false);
            cdsTmp.setValue("Remark_", dataIn.getString("Remark_"));

            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
        return true;
    }

    /**
     * Adds one record per input dispatch number, taking order line, part and quantity from the
     * plan; unlike the other create paths, WorkDate_ is always today.
     */
    public boolean appendFromWK() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String procCode = headIn.getString("ProcCode_");
        DataValidateException.stopRun("制程代码不允许为空", "".equals(procCode));
        String stepCode = headIn.getString("StepCode_");
        DataValidateException.stopRun("工序代码不允许为空", "".equals(stepCode));
        String workerCode = headIn.getString("WorkerCode_");
        DataValidateException.stopRun("员工代码不允许为空", "".equals(workerCode));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s'", "WorkPiece", this.getCorpNo());
        cdsTmp.setMaximum(0);
        cdsTmp.open();

        // 缓存下所有的工序
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        MysqlQuery ds = new MysqlQuery(this);
        DataSet dataIn = dataIn();
        while (dataIn.fetch()) {
            String wkNo = dataIn.getString("WKNo_");
            DataValidateException.stopRun("派工单号不允许为空", "".equals(wkNo));

            // The same query object is reused for each row, so it must be cleared before the new
            // SQL is added.
            ds.clear();
            ds.add("select wk.OrdNo_,wk.OrdIt_,ob.PartCode_,wk.Num_ from %s wk", "WorkPlan");
            ds.add("inner join %s ob on wk.CorpNo_=ob.CorpNo_ and wk.OrdNo_=ob.TBNo_ and wk.OrdIt_=ob.It_", "OrdB");
            ds.addWhere().eq("wk.CorpNo_", this.getCorpNo()).eq("wk.TBNo_", wkNo).build();
            ds.openReadonly();
            // A dispatch number with no plan row (or whose order line is missing, since this is an
            // inner join) stops the whole call.
            DataValidateException.stopRun("派工单不存在！", ds.eof());

            String tbNo = ds.getString("OrdNo_");
            String it = ds.getString("OrdIt_");
            String partCode = ds.getString("PartCode_");
            double num = ds.getDouble("Num_");

            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("ProcCode_", procCode);
            cdsTmp.setValue("StepCode_", stepCode);
            cdsTmp.setValue("HCode_", workerCode);
            cdsTmp.setValue("WorkDate_", new FastDate());
            cdsTmp.setValue("TBNo_", tbNo);
            cdsTmp.setValue("It_", it);
            cdsTmp.setValue("PartCode_", partCode);

            cdsTmp.setValue("SrcapNum_", 0);
            cdsTmp.setValue("StepTimes_", 1);
            double finishPartRate = getLastRate(partCode, stepCode, "FinishPartRate_");
            cdsTmp.setValue("FinishPartRate_", finishPartRate == 0 ? 1 : finishPartRate);
            double rate1 = getLastRate(partCode, stepCode, "Rate1_");
            cdsTmp.setValue("Rate1_", rate1);

            // Passes the plan quantity so that a graded step quotation picks the tier matching
            // that quantity.
            double stepWage = getLastStepWage(partCode, stepCode, rate1, true, num);
            if (stepWage == 0) {
                WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                if (entity != null) {
                    stepWage = entity.getStepWage_();
                }
            }
            cdsTmp.setValue("StepWage_", stepWage);
            cdsTmp.setValue("Num_", num);
            cdsTmp.setValue("Amount_",
                    Utils.formatFloat("0.##", num * stepWage * cdsTmp.getDouble("FinishPartRate_") * 1));
            cdsTmp.setValue("Status_", 0);
            cdsTmp.setValue("Final_", false);
            cdsTmp.setValue("Remark_", dataIn.getString("Remark_"));

            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
        return true;
    }

    /**
     * Creates records from repair process details named in WKNo_, using the caller's handle and
     * rows. Wage and amount are copied from the detail instead of being computed.
     */
    public boolean appendFromRE(IHandle handle, DataSet dataIn) throws DataException {
        // setMaximum(0) opens the entity set without loading rows, so it serves only to post new
        // Workpiece entities.
        EntityOne<Workpiece> workPiece = EntityOne.open(handle, Workpiece.class, where -> where.sqlText().setMaximum(0));

        BatchCache<ProcessDetailsEntity> processList = EntityQuery.findBatch(handle, ProcessDetailsEntity.class);
        BatchCache<RepairInformationEntity> repairList = EntityQuery.findBatch(handle, RepairInformationEntity.class);
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);

        // WKNo_需特殊处理，格式为 单号`序
        while (dataIn.fetch()) {
            // WKNo_ is split on the backtick: "RE01`3" gives repair number RE01 and item 3; the
            // item is later parsed as an int.
            String[] strings = dataIn.getString("WKNo_").split("`");
            String reNo = strings[0];
            String it = strings[1];

            // Rows whose number and item have no process detail are skipped silently, with no
            // record and no error.
            Optional<ProcessDetailsEntity> processOption = processList.get(reNo, it);
            if (processOption.isPresent()) {
                ProcessDetailsEntity processEntity = processOption.get();
                RepairInformationEntity repairEntity = repairList.get(reNo).get();
                String partCode = repairEntity.getPart_code_();
                Double num = processEntity.getNum_();

                Workpiece entity = new Workpiece();
                entity.setCorpNo_(handle.getCorpNo());
                String workCode = processEntity.getWork_code_();
                // The process code is the one stored on the step master for the detail's work
                // code; an unknown code gets the cache's default.
                entity.setProcCode_(stepList.getOrDefault(WorkStepEntity::getProcCode_, workCode));
                entity.setStepCode_(processEntity.getWork_code_());
                entity.setHCode_(processEntity.getOperator_());
                entity.setWorkDate_(new FastDate());
                entity.setTBNo_(reNo);
                entity.setIt_(Integer.parseInt(it));
                entity.setPartCode_(partCode);
                entity.setNum_(num);
                // Only Rate1_ uses the history lookup here; FinishPartRate_ and StepTimes_ are not
                // set on the entity.
                double rate1 = getLastRate(partCode, workCode, "Rate1_");
                entity.setRate1_(rate1);
                entity.setStepWage_(processEntity.getOri_up_());
                entity.setAmount_(processEntity.getAmount_());
                entity.setStatus_(0);
                entity.setFinal_(false);
                String remark = processEntity.getRemark_();
                // Remarks longer than 100 characters are cut to the first 100; a 130-character
                // remark keeps its first 100.
                remark = remark.length() > 100 ? remark.substring(0, 100) : remark;
                entity.setRemark_(remark);

                workPiece.post(entity);
            }
        }
        return true;
    }

    /**
     * Fails with an error naming order, item and part unless an OrdB row in this company has
     * exactly that order number, item and part code.
     */
    private void checkData(MysqlQuery ds, String tbNo, String it, String partCode) throws DataQueryException {
        ds.clear();
        ds.add("select * from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).eq("PartCode_", partCode)
                .build();
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(String.format("订单 %s-%s与商品编号%s不对应，请重新添加！", tbNo, it, partCode));
        }
    }

    // 获取最近一笔计件记录中指定字段的值
    private double getLastRate(String partCode, String stepCode, String field) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select %s from %s ", field, "WorkPiece");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("StepCode_", stepCode).eq("PartCode_", partCode).build();
        ds.add("and StepWage_<>0");
        ds.add("order by AppDate_ desc");
        ds.open();
        return ds.eof() ? 0 : ds.getDouble(field);
    }

    /**
     * Suggests a wage for the given part, step, Rate1_ and quantity, using the same chain as
     * record creation, and returns it in the output head.
     */
    public boolean getStepWage() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        String stepCode = headIn.getString("StepCode_");
        double rate1 = headIn.getDouble("Rate1_");
        double num = headIn.getDouble("Num_");
        DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));
        DataValidateException.stopRun("工序代码不允许为空！", "".equals(stepCode));

        // Quantity 0 or less turns off the quantity tiers in getLastStepWage.
        double stepWage = getLastStepWage(partCode, stepCode, rate1, true, num);

        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        if (stepWage == 0) {
            WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
            if (entity != null) {
                stepWage = entity.getStepWage_();
            }
        }

        dataOut().head().setValue("StepWage_", stepWage);
        return true;
    }

    // 获取最近一笔工价
    private double getLastStepWage(String partCode, String stepCode, double rate1, boolean getLastUP, double num) {
        double result = 0;

        // 先根据工序单价单获取
        MysqlQuery dsStep = new MysqlQuery(this);
        dsStep.setMaximum(1);
        // Step quotation lines joined to their headers: only audited, enabled lines for this part
        // and step count.
        dsStep.add("select b.OriUP_ from %s b", "stepdeputeb");
        dsStep.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeh");
        dsStep.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode).eq("h.StepCode_", stepCode)
                .build();
        dsStep.add("and b.Final_=1 and b.Disable_=0");
        if (num > 0 && StepQuotationGrade.isOn(this)) {
            dsStep.add("and %f between MinNum_ and MaxNum_", num);
        }
        // Newest quotation header date first, with update time breaking ties, so the most recent
        // quotation wins.
        dsStep.add("order by h.TBDate_ desc,h.UpdateDate_ desc");
        dsStep.openReadonly();
        if (!dsStep.eof()) {
            result = dsStep.getDouble("OriUP_");
        }

        // 再根据计件模块获取数据
        if (getLastUP && result == 0) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.setMaximum(1);
            ds.add("select StepWage_ from %s ", "WorkPiece");
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("StepCode_", stepCode).eq("PartCode_", partCode).build();
            // Rate1_ must match exactly, so history recorded under a different Rate1_ value is not
            // used.
            ds.add("and Rate1_='%s' and StepWage_<>0", rate1);
            ds.add("order by AppDate_ desc");
            ds.openReadonly();
            if (!ds.eof()) {
                result = ds.getDouble("StepWage_");
            }
        }

        return result;
    }

    /**
     * Copies the record's row into the output head and adds the staff, step, creator and
     * last-editor names.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("记录ID不允许为空", "".equals(uid));

        MysqlQuery cdsTmp = openPiece(uid);

        DataRow record = dataOut().head();
        record.copyValues(cdsTmp.current());

        // 员工名称
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        record.setValue("WorkerName_", phrBatch.getOrDefault(PhrEntity::getName_, record.getString("HCode_")));

        // 工序名称
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        record.setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, record.getString("StepCode_")));

        String appUser = record.getString("AppUser_");
        record.setValue("AppName_", UserList.getName(appUser));

        String updateUser = record.getString("UpdateUser_");
        record.setValue("UpdateName_", UserList.getName(updateUser));
        return true;
    }

    /**
     * Edits one unaudited record from head values, recomputes Amount_ and, when the company option
     * is on, checks the recorded total against the order line's production quantity.
     */
    public boolean modify() throws DataException {
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("记录ID不允许为空", "".equals(uid));

        // 打开数据
        MysqlQuery cdsTmp = openPiece(uid);

        // 记录是否已审核
        boolean fnl = cdsTmp.getBoolean("Final_");
        DataValidateException.stopRun("已审核记录不允许修改", fnl);

        int toOP = headIn.getInt("ToOP_");
        // ToOP_ 1 marks a record already turned into a work report, and only appendToOP sets it;
        // other values such as 2 may be set here.
        DataValidateException.stopRun("不允许手工将报工单状态标识为已生成！", toOP == 1);

        cdsTmp.edit();
        cdsTmp.setValue("WorkDate_", headIn.getDatetime("WorkDate_"));
        double num = headIn.getDouble("Num_");
        double srcapNum = headIn.getDouble("SrcapNum_");
        double stepWage = headIn.getDouble("StepWage_");
        double rate1 = headIn.getDouble("Rate1_");
        double finishPartRate = headIn.getDouble("FinishPartRate_");
        // A StepTimes_ of 0 is stored as 1, so the amount is not zeroed by an unset multiplier.
        int times = headIn.getInt("StepTimes_") == 0 ? 1 : headIn.getInt("StepTimes_");

        // 校验计件数量不得超过生产数量
        if (CorpConfig.verifyWPNumMoreMakeNum(this)) {
            BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
            WorkInfo wi = new WorkInfo(this);
            // 已计件数量扣除本记录原数量，加上本次数量后不得超过生产数量
            String tbNo = cdsTmp.getString("TBNo_");
            int it = cdsTmp.getInt("It_");
            String stepCode = cdsTmp.getString("StepCode_");
            // Subtracts the record's stored quantity so it is not counted twice. Example: 80
            // recorded including this record's 10, new 15, production 90: 70 + 15 = 85 passes,
            // while a new 25 gives 95 and is rejected.
            double finishNum = wi.getFinishNum(tbNo, it, stepCode) - cdsTmp.getDouble("Num_");
            // A missing order line gives 0 here, so any positive quantity then fails the check.
            double makeNum = getMakeNum(tbNo, it);
            if (finishNum + num > makeNum) {
                throw new DataQueryException(String.format("订单 %s，序 %s，工序 %s 已计件数量 %s，本次计件数量 %s，" +
                                "已大于生产数量 %s，不允许保存！", tbNo, it,
                        workBatch.getOrDefault(WorkStepEntity::getStepName_, stepCode), finishNum, num, makeNum));
            }
        }

        cdsTmp.setValue("Num_", num);
        cdsTmp.setValue("SrcapNum_", srcapNum);
        cdsTmp.setValue("StepWage_", stepWage);
        cdsTmp.setValue("Rate1_", rate1);
        cdsTmp.setValue("FinishPartRate_", finishPartRate);
        cdsTmp.setValue("StepTimes_", times);
        // Example: 10 × 1.2 × 0.95 × 2 = 22.8.
        cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", num * stepWage * finishPartRate * times));
        cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
        cdsTmp.setValue("ToOP_", toOP);
        cdsTmp.setValue("WorkHour_", headIn.getDouble("WorkHour_"));
        cdsTmp.post();
        return true;
    }

    /**
     * Saves edited rows one by one, each posted on its own without a shared transaction. A failing
     * row is recorded in msg and skipped while the rest continue.
     */
    public boolean save() throws DataException {
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("参数不允许为空", dataIn.eof());

        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        StringBuilder errMsg = new StringBuilder();
        WorkInfo wi = new WorkInfo(this);
        while (dataIn.fetch()) {
            try {
                // Each numeric column is checked as text first, so values with spaces or letters
                // are reported with the column name instead of silently reading as 0.
                DataValidateException.stopRun("【数量】栏位必须填写数字，请检查是否有空格或其它字符",
                        !Utils.isNumeric(dataIn.getString("Num_")));
                DataValidateException.stopRun("【报废】栏位必须填写数字，请检查是否有空格或其它字符",
                        !Utils.isNumeric(dataIn.getString("SrcapNum_")));
                DataValidateException.stopRun("【工价】栏位必须填写数字，请检查是否有空格或其它字符",
                        !Utils.isNumeric(dataIn.getString("StepWage_")));
                DataValidateException.stopRun("【包装】栏位必须填写数字，请检查是否有空格或其它字符",
                        !Utils.isNumeric(dataIn.getString("Rate1_")));
                DataValidateException.stopRun("【成品率】栏位必须填写数字，请检查是否有空格或其它字符",
                        !Utils.isNumeric(dataIn.getString("FinishPartRate_")));

                String uid = dataIn.getString("UID_");
                DataValidateException.stopRun("记录ID不允许为空", "".equals(uid));

                MysqlQuery cdsTmp = openPiece(uid);

                boolean fnl = cdsTmp.getBoolean("Final_");
                DataValidateException.stopRun("已审核记录不允许修改", fnl);

                cdsTmp.edit();
                cdsTmp.setValue("WorkDate_", dataIn.getDatetime("WorkDate_"));
                double num = dataIn.getDouble("Num_");
                double srcapNum = dataIn.getDouble("SrcapNum_");
                double stepWage = dataIn.getDouble("StepWage_");
                double rate1 = dataIn.getDouble("Rate1_");
                double finishPartRate = dataIn.getDouble("FinishPartRate_");
                int times = dataIn.getInt("StepTimes_") == 0 ? 1 : dataIn.getInt("StepTimes_");

                // 制令单校验计件数量不得超过生产数量
                String tbNo = cdsTmp.getString("TBNo_");
                if (CorpConfig.verifyWPNumMoreMakeNum(this)) {
                    // Unlike modify, this quantity check applies only to records whose number
                    // starts with the MK or OD prefix.
                    if (tbNo.startsWith(TBType.MK.name()) || tbNo.startsWith(TBType.OD.name())) {

                        // 已计件数量扣除本记录原数量，加上本次数量后不得超过生产数量
                        int it = cdsTmp.getInt("It_");
                        String stepCode = cdsTmp.getString("StepCode_");
                        double finishNum = wi.getFinishNum(tbNo, it, stepCode) - cdsTmp.getDouble("Num_");
                        double makeNum = getMakeNum(tbNo, it);

                        if (finishNum + num > makeNum) {
                            throw new DataQueryException(String.format("订单 %s，序 %s，工序 %s 已计件数量 %s，本次计件数量 %s，" +
                                            "已大于生产数量 %s，不允许保存！", tbNo, it,
                                    workBatch.getOrDefault(WorkStepEntity::getStepName_, stepCode), finishNum, num, makeNum));
                        }

                        // Passes the change in quantity (new 15 over old 10 gives +5) to
                        // WorkInfo's cache, so later rows for the same order line and step in this
                        // call are checked against the adjusted total.
                        wi.updateCache(tbNo, it, stepCode, num - cdsTmp.getDouble("Num_"));
                    }
                }

                cdsTmp.setValue("Num_", num);
                cdsTmp.setValue("SrcapNum_", srcapNum);
                cdsTmp.setValue("StepWage_", stepWage);
                cdsTmp.setValue("Rate1_", rate1);
                cdsTmp.setValue("FinishPartRate_", finishPartRate);
                cdsTmp.setValue("StepTimes_", times);
                cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", num * stepWage * finishPartRate * times));
                cdsTmp.setValue("Remark_", dataIn.getString("Remark_"));
                // HCode_, ProcCode_ and StepCode_ are replaced from the row, but the wage is not
                // re-looked-up for a changed step.
                cdsTmp.setValue("HCode_", dataIn.getString("HCode_"));
                cdsTmp.setValue("ProcCode_", dataIn.getString("ProcCode_"));
                cdsTmp.setValue("StepCode_", dataIn.getString("StepCode_"));
                cdsTmp.setValue("WorkHour_", dataIn.getDouble("WorkHour_"));

                cdsTmp.post();
            } catch (Exception e) {
                // Each message names the input row number from _it_ and is wrapped in a paragraph
                // tag, so the caller can show the collected errors as HTML.
                errMsg.append(String.format("<p>%s</p>", String.format("第 %d 行保存出错：%s", dataIn.getInt("_it_"),
                        e.getMessage())));
            }
        }

        // msg is an empty string when every row saved.
        dataOut().head().setValue("msg", errMsg.toString());
        return true;
    }

    /**
     * Deletes one record after checking that it exists in this company and is not audited.
     */
    public boolean delete() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("记录ID不允许为空", "".equals(uid));

        MysqlQuery cdsTmp = openPiece(uid);

        boolean fnl = cdsTmp.getBoolean("Final_");
        DataValidateException.stopRun("不允许删除已审核的记录", fnl);

        cdsTmp.delete();
        return true;
    }

    public boolean deleteList() throws DataValidateException {
        // All deletions share one transaction: a missing or audited record stops the loop before
        // commit, so none of that call's deletions are committed.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataSet = dataIn();
            dataSet.first();
            while (dataSet.fetch()) {
                String uid = dataSet.getString("UID_");
                DataValidateException.stopRun("记录ID不允许为空", "".equals(uid));
                MysqlQuery cdsTmp = openPiece(uid);
                boolean fnl = cdsTmp.getBoolean("Final_");
                DataValidateException.stopRun("不允许删除已审核的记录", fnl);
                cdsTmp.delete();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Needs the finish right on make.plan.manage, then marks every listed record audited (Status_
     * 2, Final_ true) in one transaction after running the plugin checks.
     */
    public boolean audit() throws DataException {
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("参数不允许为空", dataIn.eof());
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun("您没有员工计件审核权限，不允许审核！", !ps.isFinish());

        List<SvrWorkPiece_auditImpl> pluginsList = PluginsFactory.getPluginsList(this, SvrWorkPiece_auditImpl.class);

        try (Transaction tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                DataValidateException.stopRun("记录ID不允许为空", "".equals(uid));
                MysqlQuery cdsTmp = openPiece(uid);
                boolean fnl = cdsTmp.getBoolean("Final_");
                // Records that are already audited stop the whole batch instead of being skipped.
                DataValidateException.stopRun("不允许重复审核记录", fnl);

                for (SvrWorkPiece_auditImpl plugins : pluginsList) {
                    plugins.audit_attachValidate(this, cdsTmp);
                }

                cdsTmp.edit();
                cdsTmp.setValue("Status_", 2);
                cdsTmp.setValue("Final_", true);
                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                // 按帐套配置，审核后更新日期使用计件日期
                if(CorpConfig.workPieceFnlDate(this)) {
                    cdsTmp.setValue("UpdateDate_", cdsTmp.getFastDate("WorkDate_"));
                } else {
                    cdsTmp.setValue("UpdateDate_", new Datetime());
                }
                cdsTmp.post();
            }
            tx.commit();
        }
        return true;
    }

    // 获取订单生产数量
    private double getMakeNum(String tbNo, int it) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select MakeNum_ from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        ds.add("and It_='%s'", it);
        ds.open();
        return ds.eof() ? 0 : ds.getDouble("MakeNum_");
    }

    /**
     * Needs the cancel right on make.plan.manage. Every listed record is reset to Status_ 0 and
     * Final_ false in one transaction, whatever its current Final_ or ToOP_ value.
     */
    public boolean unaudit() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("参数不允许为空", dataIn.eof());
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun("您没有员工计件撤销权限，不允许撤销！", !ps.isCancel());

        try (Transaction tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                DataValidateException.stopRun("记录ID不允许为空", "".equals(uid));
                MysqlQuery cdsTmp = openPiece(uid);

                cdsTmp.edit();
                cdsTmp.setValue("Status_", 0);
                cdsTmp.setValue("Final_", false);
                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * For each listed record, makes new unaudited records with quantity and amount 0, copying its
     * order line, part, remark and rates. Head values replace the process, staff and step when
     * given.
     */
    public boolean copyWorkPiece() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("参数不允许为空", dataIn.eof());

        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        dataIn.first();
        while (dataIn.fetch()) {
            String uid = dataIn.getString("UID_");
            DataValidateException.stopRun("记录ID不允许为空", "".equals(uid));
            MysqlQuery cdsOld = openPiece(uid);
            DataRow record = cdsOld.current();

            String procCode = headIn.hasValue("ProcCode_") ? headIn.getString("ProcCode_")
                    : cdsOld.getString("ProcCode_");
            String hCode = headIn.hasValue("HCode_") ? headIn.getString("HCode_") : cdsOld.getString("HCode_");
            String stepCode = headIn.hasValue("StepCode_") ? headIn.getString("StepCode_")
                    : cdsOld.getString("StepCode_");

            // Empty buffer for the copies (setMaximum(0) reads no rows), opened again for each
            // source record.
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s ", "WorkPiece");
            cdsTmp.setMaximum(0);
            cdsTmp.open();

            // Staff codes here are separated by backticks, unlike the comma used in
            // scanQrcodeAppend, and each code gets its own copy.
            String[] hCodes = hCode.split("`");
            for (int i = 0; i < hCodes.length; i++) {
                hCode = hCodes[i];

                cdsTmp.append();
                cdsTmp.setValue("CorpNo_", this.getCorpNo());
                if ("164003".equals(this.getCorpNo()) || "204008".equals(this.getCorpNo())) {
                    cdsTmp.setValue("WorkDate_", new FastDate().inc(Datetime.DateType.Day, -1));
                } else {
                    cdsTmp.setValue("WorkDate_", new FastDate());
                }
                cdsTmp.setValue("ProcCode_", procCode);
                cdsTmp.setValue("HCode_", hCode);
                cdsTmp.setValue("StepCode_", stepCode);
                // Copies only the listed columns from the source row; WorkHour_, ToOP_ and other
                // columns are not carried over.
                cdsTmp.copyRecord(record, new String[]{"TBNo_", "It_", "PartCode_", "Remark_", "Rate1_",
                        "FinishPartRate_"});

                // Quantity 0 turns off quotation tiers, since the copy has no quantity yet.
                double stepWage = getLastStepWage(cdsTmp.getString("PartCode_"), stepCode, cdsTmp.getDouble("Rate1_"),
                        true, 0);
                if (stepWage == 0) {
                    WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                    if (entity != null) {
                        stepWage = entity.getStepWage_();
                    }
                }
                cdsTmp.setValue("StepWage_", stepWage);

                cdsTmp.setValue("Num_", 0);
                cdsTmp.setValue("Amount_", 0);
                cdsTmp.setValue("Status_", 0);
                cdsTmp.setValue("Final_", false);

                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.setValue("AppUser_", this.getUserCode());
                cdsTmp.setValue("AppDate_", new Datetime());
                cdsTmp.post();
            }
        }
        return true;
    }

    /**
     * Checks that no listed record is already reported or excluded, sums the audited ones by order
     * line and process, and builds a work-report head and lines. It then creates the report
     * through the local service and marks the source records with its number, all in one
     * transaction.
     */
    public boolean appendToOP() throws DataException, ServiceExecuteException {
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();

        String deptCode = headIn.getString("DeptCode_");// 报工部门
        String takeDept = headIn.getString("TakeDept_");// 转出部门
        String workType = headIn.getString("WorkType_");// 是否最终制程
        String whCode = headIn.getString("WHCode_");// 仓别
        String tbDate = headIn.getString("TBDate_");// 报工日期
        DataValidateException.stopRun("报工日期不允许为空！", "".equals(tbDate));
        DataValidateException.stopRun("报工部门不允许为空！", "".equals(deptCode));
        // TakeDept_ is required unless WorkType_ is "2".
        DataValidateException.stopRun("非最终制程，转出部门不允许为空！", !"2".equals(workType) && "".equals(takeDept));
        DataValidateException.stopRun("仓别不允许为空！", "".equals(whCode));

        // 获取计件记录
        List<String> items = new ArrayList<>();
        dataIn.first();
        while (dataIn.fetch()) {
            String uid = dataIn.getString("UID_");
            MysqlQuery ds = openPiece(uid);
            // ToOP_ 1 means a work report was already made and 2 means the record was flagged as
            // not needing one; either stops the call before anything is written.
            if (ds.getInt("ToOP_") == 1) {
                throw new DataQueryException(String.format("订单号 %s，序 %s，制程 %s 已生成报工单，不允许重复生成！",
                        ds.getString("TBNo_"), ds.getInt("It_"), ds.getString("ProcCode_")));
            }
            if (ds.getInt("ToOP_") == 2) {
                throw new DataQueryException(String.format("订单号 %s，序 %s，制程 %s 已标识为不需生成报工单，不允许生成！",
                        ds.getString("TBNo_"), ds.getInt("It_"), ds.getString("ProcCode_")));
            }
            items.add(uid);
        }

        BuildQuery pieceQuery = new BuildQuery(this);
        pieceQuery.byField("w.CorpNo_", this.getCorpNo());
        // Only audited records enter the sums; unaudited UIDs pass the checks above but add
        // nothing and are not marked later.
        pieceQuery.byField("w.Final_", true);
        pieceQuery.byRange("w.UID_", items.toArray(new String[items.size()]));
        // Rate1_ here is the part's BoxNum_ from PartInfo, not the Rate1_ stored on the piece-work
        // records.
        pieceQuery.add("select w.TBNo_,w.It_,w.PartCode_,w.ProcCode_,sum(w.Num_) as Num_,sum(w.SrcapNum_) as SrcapNum_,"
                + "pi.BoxNum_ as Rate1_ from %s w ", "WorkPiece");
        pieceQuery.add("inner join %s pi on w.CorpNo_=pi.CorpNo_ and w.PartCode_=pi.Code_", "PartInfo");
        // The GROUP BY is passed as order text so it lands after the WHERE clause that BuildQuery
        // builds.
        pieceQuery.setOrderText("group by w.TBNo_,w.It_,w.ProcCode_");
        MysqlQuery pieceDs = pieceQuery.open();

        try (Transaction tx = new Transaction(this)) {
            DataSet dataSet = new DataSet();

            appendOPH(dataSet, deptCode, takeDept, workType, whCode, tbDate);
            appendOPB(pieceDs, dataSet, deptCode);

            // 调用本地服务生成报工单
            String tbNo = ManufactureServices.TAppODToTB.Append.callLocal(this, dataSet).getHeadOutElseThrow()
                    .getString("TBNo_");
            dataOut().head().setValue("TBNo_", tbNo);

            dataIn.first();
            while (dataIn.fetch()) {
                MysqlQuery ds = openPiece(dataIn.getString("UID_"));
                // Mirrors the Final_ filter of the sum query, so only records that went into the
                // report get ToOP_ 1 and the report number.
                if (!ds.getBoolean("Final_")) {
                    continue;
                }
                ds.edit();
                ds.setValue("ToOP_", 1);
                ds.setValue("OPNo_", tbNo);
                ds.post();
            }
            tx.commit();
        }

        return true;
    }

    /**
     * Sets the head's workDate string as WorkDate_ on every listed record in one transaction; a
     * missing UID_ stops the batch before commit.
     */
    public boolean modifyDateList() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String workDate = headIn.getString("workDate"); // 计件日期
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("参数不允许为空", dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                DataValidateException.stopRun("记录ID不允许为空", "".equals(uid));
                MysqlQuery cdsTmp = openPiece(uid);
                cdsTmp.edit();
                cdsTmp.setValue("WorkDate_", workDate);
                cdsTmp.post();
            }
            tx.commit();
        }

        return true;
    }

    // 根据传入行更新工价与金额
    public boolean updateWage(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataValidateException.stopRun("更新失败，传入参数为空！", dataIn.eof());
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        // Duplicate UIDs are removed so the count check in openPiece holds: [A, A, B] becomes [A,
        // B] and two rows are expected.
        List<String> uidList = dataIn.records().stream().map(item -> item.getString("UID_")).distinct().toList();
        MysqlQuery cdsTmp = openPiece(uidList);
        while (cdsTmp.fetch()) {
            String partCode = cdsTmp.getString("PartCode_");
            String stepCode = cdsTmp.getString("StepCode_");
            double rate1 = cdsTmp.getDouble("Rate1_");
            double num = cdsTmp.getDouble("Num_");

            // getLastUP is false, so earlier piece-work wages are not used here; only the
            // quotation and the step master count.
            double stepWage = getLastStepWage(partCode, stepCode, rate1, false, num);

            if (stepWage == 0) {
                WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                if (entity != null) {
                    stepWage = entity.getStepWage_();
                }
            }

            if (stepWage != 0) {
                cdsTmp.edit();
                cdsTmp.setValue("StepWage_", stepWage);
                cdsTmp.setValue("Amount_",
                        Utils.formatFloat("0.##", cdsTmp.getDouble("Num_") * stepWage * cdsTmp.getDouble("FinishPartRate_")
                                * (cdsTmp.getInt("StepTimes_") == 0 ? 1 : cdsTmp.getInt("StepTimes_"))));
                cdsTmp.post();
            }
        }
        return true;
    }

    /**
     * 报工单单头
     */
    private void appendOPH(DataSet dataSet, String deptCode, String takeDept, String workType, String whCode,
            String tbDate) {
        // Fills the header of the work-report DataSet; the plan, work, time and total fields start
        // at 0 and the report starts unaudited.
        DataRow headIn = dataSet.head();
        headIn.setValue("TB_", TBType.OP.name());
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("Status_", 0);
        headIn.setValue("Final_", false);
        headIn.setValue("PlanNum_", 0);
        headIn.setValue("WorkNum_", 0);
        headIn.setValue("PrintTimes_", 0);
        headIn.setValue("WorkTime_", 0);
        headIn.setValue("TAmount_", 0);
        headIn.setValue("WorkType_", workType);
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("DeptCode_", deptCode);
        headIn.setValue("TakeDept_", takeDept);
    }

    /**
     * 报工单单身
     */
    private void appendOPB(MysqlQuery pieceDs, DataSet dataSet, String deptCode) {
        // Writes one report line per grouped row; It_ takes the grouped row's record number, so
        // lines are numbered in query order.
        pieceDs.first();
        while (pieceDs.fetch()) {
            dataSet.append();
            dataSet.setValue("CorpNo_", this.getCorpNo());
            dataSet.setValue("It_", pieceDs.recNo());
            dataSet.setValue("OrdNo_", pieceDs.getString("TBNo_"));
            dataSet.setValue("OrdIt_", pieceDs.getInt("It_"));
            dataSet.setValue("ProcCode_", pieceDs.getString("ProcCode_"));
            dataSet.setValue("PartCode_", pieceDs.getString("PartCode_"));
            // A part with BoxNum_ 0 gets a rate of 1, which keeps the Num1_ division below from
            // dividing by zero.
            if (pieceDs.getDouble("Rate1_") == 0) {
                dataSet.setValue("Rate1_", 1);
            } else {
                dataSet.setValue("Rate1_", pieceDs.getDouble("Rate1_"));
            }
            dataSet.setValue("OutNum_", pieceDs.getDouble("Num_"));
            dataSet.setValue("SrcapNum_", pieceDs.getDouble("SrcapNum_"));
            // Example: good 90 + scrap 10 = 100; with a rate of 20, Num1_ is 100 / 20 = 5, and
            // Amount_ is 100 × OriUP_.
            dataSet.setValue("Num_", dataSet.getDouble("OutNum_") + dataSet.getDouble("SrcapNum_"));
            dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            dataSet.setValue("Final_", false);
            dataSet.setValue("OriUP_",
                    getOriUP(deptCode, pieceDs.getString("PartCode_"), pieceDs.getString("ProcCode_"), pieceDs.getDouble("Num_")));
            dataSet.setValue("Amount_", dataSet.getDouble("Num_") * dataSet.getDouble("OriUP_"));
        }
    }

    /**
     * 先取BOM制程加工单价，再从日常加工记录或委外单价单中取单价
     */
    private Object getOriUP(String deptCode, String partCode, String procCode, double num) {
        // 从BOM制程中取加工单价
        MysqlQuery ds1 = new MysqlQuery(this);
        ds1.add("select l2.MakeUP_ from %s l2 ", "BOML2");
        ds1.add("inner join %s b on l2.CorpNo_=b.CorpNo_ and l2.TBNo_=b.TBNo_", "BOMB");
        ds1.addWhere().eq("l2.CorpNo_", this.getCorpNo()).eq("l2.ProcCode_", procCode).eq("b.PartCode_", partCode)
                .build();
        ds1.add("and l2.Final_=1 and b.Final_=1");
        // No row limit or ordering, so the first BOM row returned supplies MakeUP_ when several
        // match.
        ds1.open();
        double oriUP = ds1.eof() ? 0 : ds1.getDouble("MakeUP_");

        if ("164003".equals(this.getCorpNo())) {
            // 先去取计件日常加工单价，有则直接用，无则再去报价单取价
            MysqlQuery dsOP = new MysqlQuery(this);
            dsOP.setMaximum(1);
            dsOP.add("select b.OriUP_ from %s b ", "ProDayB");
            dsOP.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "ProDayH");
            dsOP.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode).eq("b.ProcCode_", procCode)
                    .eq("h.DeptCode_", deptCode).build();
            dsOP.add("and b.Final_=1 ");
            dsOP.add("order by h.TBDate_ desc ");
            dsOP.open();
            if (!dsOP.eof()) {
                // For company 164003, a daily price ends the lookup, so neither the BOM nor the
                // outsourcing price is used.
                return dsOP.getDouble("OriUP_");
            }
        }

        // 再从委外单价单中获取工价
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.DeptCode_", deptCode);
        f.byField("h.ProcCode_", procCode);
        f.byField("h.Final_", true);
        f.byField("b.PartCode_", partCode);
        // 是否启用委外单价按数量区间模式
        if (num > 0 && SupplyQuotationGrade.isOn(this)) {
            // The quantity is put into the SQL with %f, so 200 becomes 200.000000 in the between
            // test.
            f.byParam(String.format("%f between MinNum_ and MaxNum_", num));
        }
        f.add("select OriUP_ from %s h", "ProcDeputeH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        f.setOrderText("order by h.TBDate_ desc");
        f.open();
        if (!f.dataSet().eof()) {
            // An outsourcing price, when found, replaces the BOM price for every company.
            oriUP = f.dataSet().getDouble("OriUP_");
        } else if ("131001".equals(this.getCorpNo())) {
            // 无委外单价时清空单价
            oriUP = 0;
        }

        return oriUP;
    }

    // 获取指定UID_的计件记录
    private MysqlQuery openPiece(String uid) throws DataValidateException {
        // Loads the record by UID_ within the current company, so another company's UID_ counts as
        // missing and stops the call.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "WorkPiece");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("UID_", uid).build();
        cdsTmp.open();
        DataValidateException.stopRun("计件记录不存在", cdsTmp.eof());
        return cdsTmp;
    }

    // 获取多个UID_的计件记录
    private MysqlQuery openPiece(List<String> uidList) throws DataValidateException {
        // Loads all listed records at once; if any UID_ is absent or outside this company, the row
        // count differs from the list size and the call stops.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "WorkPiece");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).in("UID_", uidList).build();
        cdsTmp.open();
        DataValidateException.stopRun("计件记录不存在", cdsTmp.size() != uidList.size());
        return cdsTmp;
    }

    // 按派工单插入计件工序
    public boolean importWorkPiece() throws DataException {
        DataRow headIn = dataIn().head();
        DataSet stepDs = new DataSet().setJson(headIn.getString("stepDs"));

        String tbno = headIn.getString("WKNo_");
        DataValidateException.stopRun("派工单号不允许为空", "".equals(tbno));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s'", "WorkPiece", this.getCorpNo());
        cdsTmp.setMaximum(0);
        cdsTmp.open();

        // 缓存下所有的工序
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        MysqlQuery ds = new MysqlQuery(this);

        MysqlQuery planQuery = new MysqlQuery(this);
        planQuery.add("select w.OrdNo_,w.OrdIt_,o.PartCode_ from %s w", "WorkPlan");
        planQuery.add("inner join %s o on w.CorpNo_=o.CorpNo_ and w.OrdNo_=o.TBNo_ and w.OrdIt_=o.It_", "OrdB");
        planQuery.addWhere().eq("w.CorpNo_", this.getCorpNo()).eq("w.TBNo_", tbno).build();
        DataSet dr = planQuery.open();
        // Only the first plan row returned supplies the order line, part and checks below.
        DataValidateException.stopRun(String.format("查询不到该派工单号%s !", tbno), dr.eof());

        String procCode = headIn.getString("ProcCode_");
        DataValidateException.stopRun("制程代码不允许为空", "".equals(procCode));

        String tbNo = dr.getString("OrdNo_");
        DataValidateException.stopRun("订单单号不允许为空", "".equals(tbNo));
        String it = dr.getString("OrdIt_");
        DataValidateException.stopRun("订单单序不允许为空", "".equals(it));
        String partCode = dr.getString("PartCode_");
        DataValidateException.stopRun("商品料号不允许为空", "".equals(partCode));

        checkData(ds, tbNo, it, partCode);

        while (stepDs.fetch()) {
            // The staff code is read from a head field named after the step row's record number,
            // e.g. the step at record 2 reads head field StepCode_2; steps with no staff code are
            // skipped.
            String hCode = headIn.getString("StepCode_" + stepDs.recNo());
            if (Utils.isEmpty(hCode)) {
                continue;
            }
            String stepCode = stepDs.getString("StepCode_");
            DataValidateException.stopRun("工序代码不允许为空", "".equals(stepCode));

            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("ProcCode_", procCode);
            cdsTmp.setValue("StepCode_", stepCode);
            cdsTmp.setValue("HCode_", hCode);
            if ("164003".equals(this.getCorpNo()) || "204008".equals(this.getCorpNo())) {
                cdsTmp.setValue("WorkDate_", new FastDate().inc(Datetime.DateType.Day, -1));
            } else {
                cdsTmp.setValue("WorkDate_", new FastDate());
            }
            cdsTmp.setValue("TBNo_", tbNo);
            cdsTmp.setValue("It_", it);
            cdsTmp.setValue("PartCode_", partCode);

            // Scrap defaults to 0 and is taken from the head only when given, so every imported
            // step gets the same scrap value.
            cdsTmp.setValue("SrcapNum_", headIn.hasValue("SrcapNum_") ? headIn.getDouble("SrcapNum_") : 0);
            cdsTmp.setValue("StepTimes_", 1);

            // 是否添加Remark_
            if (headIn.hasValue("Remark_")) {
                // 仅指定帐套保存备注
                if ("214021".equals(this.getCorpNo())) {
                    cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
                }
            }

            double finishPartRate = getLastRate(partCode, stepCode, "FinishPartRate_");
            cdsTmp.setValue("FinishPartRate_", finishPartRate == 0 ? 1 : finishPartRate);
            double rate1 = getLastRate(partCode, stepCode, "Rate1_");
            cdsTmp.setValue("Rate1_", rate1);

            // 未传入工价时，带出默认工价
            double stepWage = headIn.getDouble("StepWage_");
            // A head StepWage_ of 0 or missing falls back to the default chain at quantity 1; a
            // nonzero head wage is used for every step as it is.
            if (stepWage == 0) {
                stepWage = getLastStepWage(partCode, stepCode, rate1, true, 1);
                if (stepWage == 0) {
                    WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                    if (entity != null) {
                        stepWage = entity.getStepWage_();
                    }
                }
            }

            cdsTmp.setValue("StepWage_", stepWage);
            // SWNum_ sets the quantity for every imported step and defaults to 1.
            cdsTmp.setValue("Num_", headIn.hasValue("SWNum_") ? headIn.getDouble("SWNum_") : 1);
            cdsTmp.setValue("Amount_",
                    Utils.formatFloat("0.##", cdsTmp.getDouble("Num_") * stepWage * cdsTmp.getDouble("FinishPartRate_") * 1));

            // 有填写数量时，直接存入数量/金额
            if ("214021".equals(this.getCorpNo()) && headIn.hasValue("Num_")) {
                cdsTmp.setValue("Num_", headIn.getDouble("Num_"));
                cdsTmp.setValue("Amount_",
                        Utils.formatFloat("0.##", cdsTmp.getDouble("Num_") * stepWage * cdsTmp.getDouble("FinishPartRate_")
                                * 1));
            }

            cdsTmp.setValue("Status_", 0);
            cdsTmp.setValue("Final_", false);

            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
        return true;
    }

    // 计件填报，获取默认员工、制程与派工数量
    public boolean defaultInfo() throws DataQueryException {
        DataRow headIn = dataIn().head();
        // 第一步，获取用户参数中的默认员工编号
        String staffCode = getUserOption(BomStaffCode.class.getSimpleName());
        // 第二步，通过编号，找出名字
        BatchCache<PhrEntity> ph = EntityQuery.findBatch(this, PhrEntity.class);
        StringBuffer staffName = new StringBuffer();
        if (!Utils.isEmpty(staffCode)) {
            // Staff codes are comma-separated; names are appended only for codes found in the
            // staff cache. For "E1,E2,E3" with E2 unknown, the names come out as "name1,name3".
            String[] staffCodes = staffCode.split(",");
            for (int i = 0; i < staffCodes.length - 1; i++) {
                if (ph.get(staffCodes[i]).isPresent()){
                    staffName.append(ph.getOrDefault(PhrEntity::getName_, staffCodes[i])).append(",");
                }
            }
            if (ph.get(staffCodes[staffCodes.length - 1]).isPresent()) {
                staffName.append(ph.getOrDefault(PhrEntity::getName_, staffCodes[staffCodes.length - 1]));
            }
        }

        // 制程名称
        String procCode = getUserOption(BAOPDefaultProcCode.class.getSimpleName());
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // An empty or unknown process code gives the cache's default name.
        String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

        // 获取Num_
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", headIn.getString("TBNo_"));
        f.add("select Num_ from %s", "WorkPlan");
        // Takes Num_ from the first WorkPlan row for the given TBNo_, and the output is 0 when
        // there is none.
        MysqlQuery numQuery = f.openReadonly();
        dataOut().head().setValue("staffCode", staffCode);
        dataOut().head().setValue("staffName", staffName);
        dataOut().head().setValue("Num", numQuery.eof() ? 0 : numQuery.getDouble("Num_"));
        dataOut().head().setValue("procCode", procCode);
        dataOut().head().setValue("procName", procName);
        return true;
    }

    // 远程获取当前用户的参数值
    private String getUserOption(String code) throws DataQueryException {
        ServiceSign svr = AdminServices.SvrUserOption.getOptionValue.callRemote(new CenterToken(this),
                DataRow.of("UserCode_", this.getUserCode(), "Code_", code));
        if (svr.isFail()) {
            throw new DataQueryException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        // No option row gives an empty string, which callers treat as no default.
        return ds.eof() ? "" : ds.getString("Value_");
    }

    public static void main(String[] args) {
        // Hands this class to ServiceSign.buildSourceCode; the service itself does not use this
        // method.
        ServiceSign.buildSourceCode(SvrWorkPiece.class);
    }
}
