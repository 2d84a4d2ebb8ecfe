/*
 * Manages employee piecework documents stored as a header (workpieceh), detail lines giving part
 * and process quantities (workpieceb) and worker lines (workpiecehr), all keyed by corp and
 * document number and loaded through openH, openB and openHR. A caller creates a draft with append
 * and appendHR, edits it with modify and modifyHR, fills unit prices with updateOriUP,
 * batchUpdateOriUP or getStepWage, and then confirms, reverts or voids it through updateStatus.
 * Confirming recomputes every line amount, sums the lines into the header Amount_ and splits that
 * sum among the workers in proportion to their coefficient hours (WorkHour_ times Coefficient_).
 * The query methods read documents back, and the monthly reports price hours with a rate drawn
 * only from final documents. appendToOP groups selected lines into a work report created by
 * another manufacturing service and then marks those lines as converted.
 */
package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.WorkStepEntity;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 员工计件 服务
 */
@Component
@Scope("prototype")
public class SvrNewWorkPiece extends CustomService {

    /**
     * 查询员工计件单
     *
     * @return boolean
     */
    @Description("员工计件新")
    public boolean search() {
        // Each optional filter is registered on the BuildQuery before any select text is added.
        // The corp filter is always applied, so results are limited to the current corp.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("wh.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("wh.TBNo_", headIn.getString("TBNo_"));
        // The range takes DateTo_ along with DateFrom_, so a caller that sends DateFrom_ is
        // expected to send DateTo_ as well.
        if (headIn.hasValue("DateFrom_"))
            f.byBetween("wh.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        if (headIn.hasValue("Shift_"))
            f.byField("wh.Shift_", headIn.getString("Shift_"));
        if (headIn.hasValue("AppUser_")) {
            f.byField("wh.AppUser_", headIn.getString("AppUser_"));
        }
        // A Status_ above -2 matches that exact status. A value of -2 or lower matches every
        // status above -1. For example, -2 lists drafts (0) and confirmed documents (1) but leaves
        // out voided ones (-1).
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            if (status > -2)
                f.byField("wh.Status_", status);
            else
                f.byParam("wh.Status_>-1");
        }
        // The search text is matched against detail-line columns as well as the header remark,
        // which is why the detail table must be joined whenever SearchText_ is present.
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"wb.Desc_", "wb.Spec_", "wb.PartCode_", "wb.OrdNo_", "wh.Remark_"}, headIn.getString("SearchText_"));
        }
        f.add("select");
        // With the join, a header appears once for each matching detail line. distinct reduces
        // this to one row per document.
        if (headIn.hasValue("SearchText_"))
            f.add("distinct");
        f.add("wh.* from %s wh", "workpieceh");
        // The join is added only when searching by text, so without search text the query also
        // returns headers that have no detail lines.
        if (headIn.hasValue("SearchText_"))
            f.add("inner join %s wb on wh.CorpNo_=wb.CorpNo_ and wh.TBNo_=wb.TBNo_", "workpieceb");
        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        // The applicant's display name is resolved from the user cache for each row and written to
        // AppName_, which has no column in the table.
        while (this.dataOut().fetch()) {
            String appUser = this.dataOut().getString("AppUser_");
            this.dataOut().setValue("AppName_", UserList.getName(appUser));
        }
        return true;
    }

    /**
     * 按月汇总查询员工计件工资
     *
     * @return boolean
     * @throws ParseException
     */
    public boolean searchHRData_194015() throws ParseException {
        DataRow headIn = this.dataIn().head();

        // When YMFrom is empty, the report covers the current month.
        String ymFrom = headIn.getString("YMFrom");
        if ("".equals(ymFrom)) {
            ymFrom = new Datetime().getYearMonth();
        }
        // dateFrom and dateTo are the first and last day of the chosen month. Both the rate and
        // the hour query use this same range, so the rate matches the hours it prices.
        String dateFrom = new Datetime(ymFrom).toMonthBof().getDate();
        String dateTo = new Datetime(ymFrom).toMonthEof().getDate();

        // 计算原单价
        double oriUP = this.getOriUP(dateFrom, dateTo);

        // 查询特定员工
        BuildQuery f1 = new BuildQuery(this);
        // Only final worker lines count toward the monthly totals, which matches getOriUP, since
        // that rate is also computed from final documents only.
        f1.byField("wph.CorpNo_", this.getCorpNo());
        f1.byField("wph.Final_", true);
        if (headIn.hasValue("WorkerCode_")) {
            f1.byField("wph.HCode_", headIn.getString("WorkerCode_"));
        }
        f1.byBetween("h.TBDate_", dateFrom, dateTo);
        if (headIn.hasValue("DeptCode_")) {
            f1.byField("hr.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f1.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        }
        // Joining the detail table (needed for the ProcCode_ filter) repeats each worker row once
        // per detail line. distinct folds these back into one row per document and worker, so a
        // worker's CoeffHour_ is not multiplied by the number of lines.
        f1.add("select distinct wph.TBNo_,wph.HCode_,wph.CoeffHour_,wph.Wage_,hr.DeptCode_");
        f1.add("from %s wph", "workpiecehr");
        f1.add("inner join %s h on wph.CorpNo_=h.CorpNo_ and wph.TBNo_=h.TBNo_", "workpieceh");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "workpieceb");
        f1.add("inner join %s hr on wph.CorpNo_=hr.CorpNo_ and wph.HCode_=hr.Code_", "p_hr");

        // The outer query sums coefficient hours per worker across all of that month's documents.
        // DeptCode_ comes from the employee record through the join on p_hr.
        BuildQuery f2 = new BuildQuery(this);
        f2.add("select HCode_,sum(CoeffHour_) as CoeffHour_,DeptCode_ from (");
        f2.add(f1.getCommandText());
        f2.add(") s");
        f2.setOrderText("group by HCode_ order by HCode_");
        f2.open();

        // The output keeps the grouped rows, and the loop below adds names and money columns to
        // them.
        DataSet dataSet = this.dataOut().appendDataSet(f2.dataSet());

        // 员工信息
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // 部门查询
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);

        // 填充员工、部门名称及工资
        while (dataSet.fetch()) {
            // Department and worker names come from batch caches keyed by code, so each distinct
            // code is looked up through the cache rather than with one query per row.
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataSet.getString("DeptCode_"));
            dataSet.setValue("WorkerName_", phrBatch.getOrDefault(PhrEntity::getName_, dataSet.getString("HCode_")));
            dataSet.setValue("DeptName_", deptName);
            dataSet.setValue("OriUP_", oriUP);
            // The stored per-document Wage_ is ignored here. Wage is the monthly rate times the
            // worker's total coefficient hours, rounded to two decimals. For example, a rate of
            // 1.25 and 80 hours give 100.00.
            dataSet.setValue("Wage_", Utils.roundTo(oriUP * dataSet.getDouble("CoeffHour_"), -2));
        }
        return true;
    }

    /**
     * 获取员工工资原单价
     *
     * @param dateFrom 开始日期
     * @param dateTo   结束日期
     * @return 原单价
     */
    private double getOriUP(String dateFrom, String dateTo) {
        // The first query totals the header Amount_ of all final documents in the range, read from
        // the single aggregate row.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(Amount_) as Amount_ from %s", "workpieceh");
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s' and Final_=1", this.getCorpNo(), dateFrom, dateTo);
        ds.open();
        double amount = ds.getDouble("Amount_");

        ds.clear();
        // The second query totals the worker coefficient hours on those same final documents, so
        // the resulting rate is money per coefficient hour across the whole corp.
        ds.add("select sum(hr.CoeffHour_) as CoeffHour_ from %s hr", "workpiecehr");
        ds.add("inner join %s h on h.CorpNo_=hr.CorpNo_ and h.TBNo_=hr.TBNo_", "workpieceh");
        ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.Final_=1", this.getCorpNo(), dateFrom, dateTo);
        ds.open();
        double hour = ds.getDouble("CoeffHour_");

        // With no hours in the range, the rate is 0 rather than a division by zero, and every wage
        // that uses it becomes 0.
        if (hour == 0)
            return 0;

        // The rate is rounded to four decimals. For example, 1000 over 800 hours gives 1.25. Wages
        // computed from it are then rounded again to two decimals.
        return Utils.roundTo(amount / hour, -4);
    }

    /**
     * 查询员工计件
     *
     * @return
     * @throws DataValidateException
     */
    public boolean searchHRDetail_194015() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String hCode = headIn.getString("HCode_");
        // stopRun throws when its condition is true, so an empty HCode_ aborts the query.
        DataValidateException.stopRun("员工不允许为空！", "".equals(hCode));
        // The date range is required here, unlike in searchHRDetail, because the rate must be
        // computed over a concrete period.
        String dateFrom = headIn.getDatetime("DateFrom_").getDate();
        String dateTo = headIn.getDatetime("DateTo_").getDate();

        // 计算原单价
        double oriUP = this.getOriUP(dateFrom, dateTo);

        BuildQuery f = new BuildQuery(this);
        f.byField("wph.CorpNo_", this.getCorpNo());
        f.byField("wph.HCode_", hCode);
        f.byField("wph.Final_", true);
        f.byBetween("h.TBDate_", dateFrom, dateTo);
        // The columns are selected per document, so the caller sees each document's amount and
        // total hours next to this worker's share of hours.
        f.add("select h.TBNo_,h.Amount_,h.THour_,h.TBDate_,wph.WorkHour_,wph.Coefficient_,wph.CoeffHour_");
        f.add("from %s wph", "workpiecehr");
        f.add("inner join %s h on wph.CorpNo_=h.CorpNo_ and wph.TBNo_=h.TBNo_", "workpieceh");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        f.open();

        this.dataOut().appendDataSet(f.dataSet());
        // Each row's Wage_ is recomputed from the period rate times that row's CoeffHour_, rounded
        // to two decimals, rather than taken from the stored worker wage.
        while (dataOut().fetch()) {
            dataOut().setValue("OriUP_", oriUP);
            dataOut().setValue("Wage_", Utils.roundTo(oriUP * dataOut().getDouble("CoeffHour_"), -2));
        }

        return true;
    }

    /**
     * 查询员工计件
     *
     * @return
     */
    public boolean searchHRData() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("wph.CorpNo_", this.getCorpNo());
        // Unlike the _194015 variant, this report uses the Wage_ stored on each worker line, which
        // is set when a document is confirmed or repriced.
        f1.byField("wph.Final_", true);
        if (headIn.hasValue("WorkerCode_")) {
            f1.byField("wph.HCode_", headIn.getString("WorkerCode_"));
        }
        // The date filter applies only when both ends are supplied. With either one missing, all
        // final documents of the corp are included.
        if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
            f1.byBetween("h.TBDate_", headIn.getDatetime("DateFrom_"), headIn.getDatetime("DateTo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f1.byField("hr.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f1.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        }
        // distinct serves the same purpose as in the monthly report: it undoes the row duplication
        // caused by joining detail lines, so both CoeffHour_ and Wage_ are summed once per
        // document.
        f1.add("select distinct wph.TBNo_,wph.HCode_,wph.CoeffHour_,wph.Wage_,hr.DeptCode_");
        f1.add("from %s wph", "workpiecehr");
        f1.add("inner join %s h on wph.CorpNo_=h.CorpNo_ and wph.TBNo_=h.TBNo_", "workpieceh");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "workpieceb");
        f1.add("inner join %s hr on wph.CorpNo_=hr.CorpNo_ and wph.HCode_=hr.Code_", "p_hr");

        BuildQuery f2 = new BuildQuery(this);
        // Hours and stored wages are summed per worker over every matching document.
        f2.add("select HCode_,sum(CoeffHour_) as CoeffHour_,sum(Wage_) as Wage_,DeptCode_ from (");
        f2.add(f1.getCommandText());
        f2.add(") s");
        f2.setOrderText("group by HCode_ order by HCode_");
        f2.open();

        DataSet dataSet = this.dataOut().appendDataSet(f2.dataSet());

        // 员工信息
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // 部门查询
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);

        // 填充部门、员工名称
        while (dataSet.fetch()) {
            // Department and worker names are added to the grouped rows from batch caches, so the
            // query itself only has to carry codes.
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataSet.getString("DeptCode_"));
            dataSet.setValue("DeptName_", deptName);
            String workerName = phrBatch.getOrDefault(PhrEntity::getName_, dataSet.getString("HCode_"));
            dataSet.setValue("WorkerName_", workerName);
        }

        return true;
    }

    /**
     * 查询员工计件
     *
     * @return
     * @throws DataValidateException
     */
    public boolean searchHRDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String hCode = headIn.getString("HCode_");
        // An empty worker code aborts the query.
        DataValidateException.stopRun("员工不允许为空！", "".equals(hCode));

        BuildQuery f = new BuildQuery(this);
        f.byField("wph.CorpNo_", this.getCorpNo());
        f.byField("wph.HCode_", hCode);
        f.byField("wph.Final_", true);
        // With no complete date range, the query returns every final document for this worker.
        if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
            f.byBetween("h.TBDate_", headIn.getDatetime("DateFrom_"), headIn.getDatetime("DateTo_"));
        }
        // Wage_ here is the stored per-document wage, so the rows of one worker add up to that
        // worker's total in searchHRData for the same filters.
        f.add("select h.TBNo_,h.Amount_,h.THour_,h.TBDate_,wph.WorkHour_,wph.Coefficient_,wph.CoeffHour_,wph.Wage_");
        f.add("from %s wph", "workpiecehr");
        f.add("inner join %s h on wph.CorpNo_=h.CorpNo_ and wph.TBNo_=h.TBNo_", "workpieceh");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        f.open();

        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * 查询计件单明细
     *
     * @return
     */
    public boolean searchWPDetail() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // The date range requires TBDate_To whenever TBDate_From is present.
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));
        if (headIn.hasValue("ProcCode_"))
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Status_"))
            f.byField("h.Status_", headIn.getInt("Status_"));
        // ToOP_ filters by conversion state as used by appendToOP: 1 means the line is already
        // converted to a work report, and 2 means it is marked as not needing one.
        if (headIn.hasValue("ToOP_"))
            f.byField("b.ToOP_", headIn.getInt("ToOP_"));
        if (headIn.hasValue("WorkerCode_")) {
            f.byField("wph.HCode_", headIn.getString("WorkerCode_"));
        }
        // The left join to worker rows exists only so WorkerCode_ can filter lines by the people
        // on the document. distinct removes the duplicate line rows produced when a document has
        // several workers.
        f.add("select distinct h.TBDate_,b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.ProcCode_,b.StepCode_,b.Num_,");
        f.add("b.SrcapNum_,b.OriUP_,b.OriAmount_,b.OrdNo_,b.OrdIt_,b.ToOP_");
        f.add("from %s b", "workpieceb");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "workpieceh");
        f.add("left join %s wph on h.CorpNo_=wph.CorpNo_ and h.TBNo_=wph.TBNo_", "workpiecehr");
        // Rows are ordered by date, then document, then line, so the lines of one document stay
        // together.
        f.setOrderText("order by h.TBDate_,b.TBNo_,b.It_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());

        // 制程信息
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 工序信息
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        // Process and step names are resolved per row from batch caches and added as extra columns
        // before returning.
        while (this.dataOut().fetch()) {
            String procCode = this.dataOut().getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            this.dataOut().setValue("ProcName_", procName);

            this.dataOut().setValue("StepName_",
                    workBatch.getOrDefault(WorkStepEntity::getStepName_,
                            this.dataOut().getString("StepCode_")));
        }
        return true;
    }

    /**
     * 批量更新原单价、原金额，同时更新单据表
     *
     * @return
     * @throws DataValidateException
     */
    public boolean batchUpdateOriUP() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // Each input row names a document (TBNo_) and a line (It_) to reprice. An empty input
        // stops the call.
        DataValidateException.stopRun("数据为空，无法生成报工单！", dataIn.eof());

        // 工序信息
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        MysqlQuery ds = new MysqlQuery(this);
        // 记录要更新的单据
        Set<String> tbNos = new HashSet<>();

        // The input cursor is rewound so the loop starts from the first row.
        dataIn.first();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");
            tbNos.add(tbNo);
            // 更新本单原单价
            ds.clear();
            // Each line is reloaded on its own by corp, document and item number, then edited in
            // place.
            ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and It_=%s", "workpieceb", this.getCorpNo(), tbNo, it);
            ds.open();
            // Passing false limits the lookup to the step quotation table, with no fallback to
            // earlier piecework prices. When that gives 0, the step master's default wage is used
            // instead.
            double oriUP = this.getLastStepWage(ds.getString("PartCode_"), ds.getString("StepCode_"), ds.getDouble("Rate1_"), false);
            if (oriUP == 0) {
                WorkStepEntity entity = workBatch.get(ds.getString("StepCode_")).get();
                if (entity != null)
                    oriUP = entity.getStepWage_();
            }
            ds.edit();
            ds.setValue("OriUP_", oriUP);
            // Line amount = Num_ × OriUP_ × FinishPartRate_ × StepTimes_, formatted to at most two
            // decimals. For example, 100 × 0.35 × 1 × 2 gives 70.
            ds.setValue("OriAmount_", Utils.formatFloat("0.##",
                    ds.getDouble("Num_") * oriUP * ds.getDouble("FinishPartRate_") * ds.getInt("StepTimes_")));
            ds.post();
        }

        Iterator<String> iterator = tbNos.iterator();
        while (iterator.hasNext()) {
            String tbNo = iterator.next();

            MysqlQuery dsH = this.openH(tbNo);
            MysqlQuery dsB = this.openB(tbNo);
            MysqlQuery dsHr = this.openHR(tbNo);

            // 更新单据表头和本单金额
            double oriAmount = 0;
            dsB.first();
            while (dsB.fetch()) {
                oriAmount += dsB.getDouble("OriAmount_");
            }

            dsH.edit();
            dsH.setValue("Amount_", oriAmount);
            dsH.post();

            // 同步更新计件人员
            double tHour = dsH.getDouble("THour_");
            dsHr.first();
            while (dsHr.fetch()) {
                dsHr.edit();
                dsHr.setValue("Wage_", Utils.roundTo(oriAmount / tHour * dsHr.getDouble("CoeffHour_"), -2));
                dsHr.post();
            }
        }

        return true;
    }

    /**
     * 增加员工计价单
     *
     * @return
     * @throws DataValidateException
     */
    public boolean append() throws DataValidateException {
        // 生成提报单号
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.WP);
        // The header and all detail lines are written in one transaction, and commit is reached
        // only after every input row has passed validation.
        try (Transaction tx = new Transaction(this)) {
            {
                MysqlQuery cdsTmpH = new MysqlQuery(this);
                // Maximum 0 opens the query with no rows. This yields the table structure needed
                // for append without loading existing documents.
                cdsTmpH.setMaximum(0);
                cdsTmpH.add("select * from %s where CorpNo_='%s'", "workpieceh", this.getCorpNo());
                cdsTmpH.open();
                cdsTmpH.append();
                cdsTmpH.setValue("CorpNo_", this.getCorpNo());
                // For corps 164003 and 204008, a new document is dated the previous day. For all
                // others, it is dated today.
                if ("164003".equals(this.getCorpNo()) || "204008".equals(this.getCorpNo())) {
                    cdsTmpH.setValue("TBDate_", new FastDate().inc(Datetime.DateType.Day, -1));
                } else {
                    cdsTmpH.setValue("TBDate_", new FastDate());
                }
                cdsTmpH.setValue("TBNo_", tbNo);
                // A new document starts as draft (Status_ 0), not final, with a zero amount.
                // Totals are filled in later by modify or confirmation.
                cdsTmpH.setValue("Shift_", 0);
                cdsTmpH.setValue("Amount_", 0);
                cdsTmpH.setValue("Status_", 0);
                cdsTmpH.setValue("Final_", false);
                cdsTmpH.setValue("AppUser_", this.getUserCode());
                cdsTmpH.setValue("AppDate_", new Datetime());
                cdsTmpH.setValue("UpdateUser_", this.getUserCode());
                cdsTmpH.setValue("UpdateDate_", new Datetime());
                cdsTmpH.post();
            }

            MysqlQuery cdsTmpB = new MysqlQuery(this);
            cdsTmpB.add("select * from %s where CorpNo_='%s'", "workpieceb", this.getCorpNo());
            cdsTmpB.setMaximum(0);
            cdsTmpB.open();

            MysqlQuery cdsTmpPart = new MysqlQuery(this);
            DataSet dataIn = this.dataIn();
            // Each input row becomes one detail line whose It_ is that row's position in the
            // input. Part code, order number and order item are all required.
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                DataValidateException.stopRun("商品料号不允许为空", "".equals(partCode));

                cdsTmpPart.clear();
                // Description, spec and unit are copied from the part master at creation, so later
                // changes to the part do not affect this line.
                cdsTmpPart.add("select Desc_,Spec_,Unit_ from %s where CorpNo_='%s'",
                        "PartInfo", this.getCorpNo());
                cdsTmpPart.add("and Code_='%s'", partCode);
                cdsTmpPart.open();

                String ordNo = dataIn.getString("OrdNo_");
                DataValidateException.stopRun("订单单号不允许为空", "".equals(ordNo));

                String ordIt = dataIn.getString("OrdIt_");
                DataValidateException.stopRun("订单单序不允许为空", "".equals(ordIt));

                cdsTmpB.append();
                cdsTmpB.setValue("CorpNo_", this.getCorpNo());
                cdsTmpB.setValue("TBNo_", tbNo);
                cdsTmpB.setValue("It_", dataIn.recNo());
                cdsTmpB.setValue("PartCode_", partCode);
                cdsTmpB.setValue("Desc_", cdsTmpPart.getString("Desc_"));
                cdsTmpB.setValue("Spec_", cdsTmpPart.getString("Spec_"));
                cdsTmpB.setValue("Unit_", cdsTmpPart.getString("Unit_"));
                cdsTmpB.setValue("ProcCode_", dataIn.getString("ProcCode_"));
                // Quantity, step times and finish rate default to 1 and the price to 0, so the
                // line amount stays 0 until a price is set.
                cdsTmpB.setValue("Num_", 1);
                cdsTmpB.setValue("StepTimes_", 1);
                cdsTmpB.setValue("FinishPartRate_", 1);
                cdsTmpB.setValue("OriUP_", 0);
                cdsTmpB.setValue("OriAmount_", 0);
                cdsTmpB.setValue("Final_", false);
                cdsTmpB.setValue("OrdNo_", ordNo);
                cdsTmpB.setValue("OrdIt_", ordIt);
                cdsTmpB.post();
            }
            tx.commit();
        }
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * 增加员工计价人员信息
     *
     * @return
     * @throws DataValidateException
     */
    public boolean appendHR() throws DataValidateException, WorkingException {
        DataSet dataIn = this.dataIn();
        DataRow headIn = this.dataIn().head();
        // The target document number is required.
        DataValidateException.stopRun("单号不允许为空！", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        // 基础信息
        MysqlQuery dsHr = this.openHR(tbNo);

        // tHour starts from the coefficient hours already on the document, so the new header
        // THour_ covers both old and new worker rows.
        double tHour = 0;
        dsHr.first();
        while (dsHr.fetch()) {
            tHour += dsHr.getDouble("CoeffHour_");
        }
        dataIn.first();

        while (dataIn.fetch()) {
            // Rows appended in this loop are also in dsHr, so a worker listed twice in the input
            // is rejected just like one already on the document.
            if (dsHr.locate("HCode_", dataIn.getString("HCode_"))) {
                throw new WorkingException(String.format("员工 %s 已存在", dataIn.getString("HCode_")));
            }
            dsHr.append();
            dsHr.setValue("CorpNo_", this.getCorpNo());
            dsHr.setValue("TBNo_", tbNo);
            // The new row is numbered by its position in dsHr. For example, with three existing
            // workers, the first added worker gets It_ 4.
            dsHr.setValue("It_", dsHr.recNo());
            dsHr.setValue("HCode_", dataIn.getString("HCode_"));
            // New workers default to 10 hours. Coefficient hours = 10 × the employee's
            // coefficient, so a coefficient of 1.2 gives 12. An unknown employee gets coefficient
            // 0 and therefore 0 hours.
            dsHr.setValue("WorkHour_", 10);
            dsHr.setValue("Coefficient_", this.getCoefficient(dataIn.getString("HCode_")));
            dsHr.setValue("CoeffHour_", Utils.formatFloat("0.##", dsHr.getDouble("WorkHour_") * dsHr.getDouble("Coefficient_")));
            dsHr.setValue("Final_", false);
            dsHr.post();
            tHour += dsHr.getDouble("CoeffHour_");
        }

        // 更新总工时
        MysqlQuery dsH = this.openH(tbNo);
        dsH.edit();
        dsH.setValue("THour_", tHour);
        dsH.post();

        return true;
    }

    /**
     * 员工计价单下载
     *
     * @return
     * @throws DataValidateException
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // A document number is required. The header row is copied to the output head, and the
        // detail lines follow as the output body.
        DataValidateException.stopRun("单号不允许为空", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        // 基础信息
        MysqlQuery cdsTmpH = this.openH(tbNo);
        this.dataOut().head().copyValues(cdsTmpH.current());
        String updateUser = cdsTmpH.getString("UpdateUser_");
        // Updater and applicant display names are resolved from the user cache and added to the
        // head.
        this.dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));

        String appUser = cdsTmpH.getString("AppUser_");
        this.dataOut().head().setValue("AppName_", UserList.getName(appUser));

        // 制程信息
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 工序信息
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        // 明细数据
        MysqlQuery cdsTmpB = this.openB(tbNo);
        // Process and step names are added to each detail row before the rows are appended to the
        // output.
        while (cdsTmpB.fetch()) {
            String procCode = cdsTmpB.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            cdsTmpB.setValue("ProcName_", procName);
            // A line with no step code gets an empty step name instead of a cache lookup.
            if (!"".equals(cdsTmpB.getString("StepCode_"))) {
                cdsTmpB.setValue("StepName_",
                        workBatch.getOrDefault(WorkStepEntity::getStepName_,
                                cdsTmpB.getString("StepCode_")));
            } else {
                cdsTmpB.setValue("StepName_", "");
            }
        }
        this.dataOut().appendDataSet(cdsTmpB);

        return true;
    }

    /**
     * 员工计算单下载
     *
     * @return
     * @throws DataValidateException
     */
    public boolean downloadHR() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // A document number is required. The output holds the header plus one row per worker on
        // the document.
        DataValidateException.stopRun("单号不允许为空", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        // 基础信息
        MysqlQuery cdsTmpH = this.openH(tbNo);
        this.dataOut().head().copyValues(cdsTmpH.current());
        String updateUser = cdsTmpH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));

        String appUser = cdsTmpH.getString("AppUser_");
        this.dataOut().head().setValue("AppName_", UserList.getName(appUser));

        // 员工信息
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // 明细数据
        MysqlQuery cdsTmpHr = this.openHR(tbNo);
        while (cdsTmpHr.fetch()) {
            // Worker names come from the employee batch cache and are stored in the WorkderName_
            // column of each row.
            String workerName = phrBatch.getOrDefault(PhrEntity::getName_, cdsTmpHr.getString("HCode_"));
            cdsTmpHr.setValue("WorkderName_", workerName);
        }
        this.dataOut().appendDataSet(cdsTmpHr);

        return true;
    }

    /**
     * 员工计价标准单修改
     *
     * @return
     * @throws DataValidateException
     * @throws PartNotFindException
     */
    public boolean modify() throws DataValidateException, PartNotFindException {
        // The header edit, line deletes, line edits and total update are committed together, and
        // commit is reached only at the end.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = this.dataIn().head();
            // 基础信息
            DataValidateException.stopRun("单号不允许为空！", !headIn.hasValue("TBNo_"));
            String tbNo = headIn.getString("TBNo_");
            MysqlQuery cdsTranH = this.openH(tbNo);
            // An empty header result means no document with this number exists for the corp, so
            // the call is rejected.
            DataValidateException.stopRun("找不到要修改的记录，请重试！", cdsTranH.eof());
            cdsTranH.edit();
            cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            cdsTranH.setValue("Shift_", headIn.getString("Shift_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.post();

            // 修改明细
            MysqlQuery cdsTranB = this.openB(tbNo);
            // Lines whose It_ is absent from the input are deleted. The cursor moves forward only
            // when a line is kept, because delete removes the current row instead.
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else {
                    cdsTranB.delete();
                }
            }

            // 商品信息
            GetPartInfo part = new GetPartInfo(this);
            double totalAmount = 0;
            dataIn.first();
            // Input rows matching an existing It_ edit that line. Any other row appends a new
            // line, whose description, spec and unit come from GetPartInfo; its lookup declares
            // PartNotFindException for an unknown part.
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    PartinfoEntity item = part.lookup(cdsTranB.getString("PartCode_"));
                    cdsTranB.setValue("Desc_", item.getDesc_());
                    cdsTranB.setValue("Spec_", item.getSpec_());
                    cdsTranB.setValue("Unit_", item.getUnit_());
                    cdsTranB.setValue("Final_", false);
                    cdsTranB.setValue("OrdNo_", dataIn.getString("OrdNo_"));
                    cdsTranB.setValue("OrdIt_", dataIn.getString("OrdIt_"));
                }
                // Quantities, rates and price are always overwritten from the input, so the caller
                // must send every line with all its values.
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("SrcapNum_", dataIn.getDouble("SrcapNum_"));
                cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                cdsTranB.setValue("FinishPartRate_", dataIn.getDouble("FinishPartRate_"));
                cdsTranB.setValue("StepTimes_", dataIn.getInt("StepTimes_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                // The amount uses the same formula as confirmation: Num_ × OriUP_ ×
                // FinishPartRate_ × StepTimes_. For example, 10 × 2.5 × 1 × 1 gives 25.
                cdsTranB.setValue("OriAmount_", Utils.formatFloat("0.##",
                        dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_") *
                                dataIn.getDouble("FinishPartRate_") * dataIn.getInt("StepTimes_")));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                // Process and step codes are overwritten only when the input supplies them, so a
                // blank input keeps the stored codes.
                if (dataIn.current().hasValue("ProcCode_"))
                    cdsTranB.setValue("ProcCode_", dataIn.getString("ProcCode_"));
                if (dataIn.current().hasValue("StepCode_"))
                    cdsTranB.setValue("StepCode_", dataIn.getString("StepCode_"));
                cdsTranB.post();
                // Since lines missing from the input were already deleted, the sum covers exactly
                // the remaining lines and becomes the header Amount_.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            // 更新总金额
            cdsTranH.edit();
            cdsTranH.setValue("Amount_", totalAmount);
            cdsTranH.post();

            this.setBodyReindex(cdsTranB);
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * 员工计价单员工修改
     *
     * @return
     * @throws DataValidateException
     */
    public boolean modifyHR() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = this.dataIn().head();
            // 基础信息
            DataValidateException.stopRun("单号不允许为空！", !headIn.hasValue("TBNo_"));
            String tbNo = headIn.getString("TBNo_");
            MysqlQuery cdsTranH = this.openH(tbNo);
            // The header must exist, but only THour_ on it is changed here.
            DataValidateException.stopRun("找不到要修改的记录，请重试！", cdsTranH.eof());
            // 明细表
            MysqlQuery cdsTranHR = this.openHR(tbNo);
            // Worker rows whose It_ is not in the input are deleted. As in modify, the cursor
            // advances only when a row is kept.
            cdsTranHR.first();
            while (!cdsTranHR.eof()) {
                if (dataIn.locate("It_", cdsTranHR.getInt("It_"))) {
                    cdsTranHR.next();
                } else {
                    cdsTranHR.delete();
                }
            }

            // 处理数据
            double tHour = 0;
            dataIn.first();
            // Existing worker rows are edited in place. New rows take the employee code from the
            // input and start as not final.
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                if (cdsTranHR.locate("It_", it)) {
                    cdsTranHR.edit();
                } else {
                    cdsTranHR.append();
                    cdsTranHR.setValue("It_", it);
                    cdsTranHR.setValue("CorpNo_", this.getCorpNo());
                    cdsTranHR.setValue("TBNo_", tbNo);
                    cdsTranHR.setValue("HCode_", dataIn.getString("HCode_"));
                    cdsTranHR.setValue("Final_", false);
                }
                // Coefficient hours are recomputed from the submitted hours and coefficient. For
                // example, 8 × 1.5 gives 12.
                cdsTranHR.setValue("WorkHour_", dataIn.getDouble("WorkHour_"));
                cdsTranHR.setValue("Coefficient_", dataIn.getDouble("Coefficient_"));
                cdsTranHR.setValue("CoeffHour_", Utils.formatFloat("0.##", cdsTranHR.getDouble("WorkHour_") * cdsTranHR.getDouble("Coefficient_")));
                cdsTranHR.post();

                tHour += cdsTranHR.getDouble("CoeffHour_");
            }

            // 更新总工时
            cdsTranH.edit();
            cdsTranH.setValue("THour_", tHour);
            cdsTranH.post();

            // Worker rows are renumbered 1..n in their current order before being returned.
            this.setBodyReindex(cdsTranHR);
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranHR);
            tx.commit();
        }
        return true;
    }

    public boolean getStepWage() throws DataValidateException {
        // Part code and step code are both required. Rate1_ is used only to match earlier
        // piecework lines.
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        String stepCode = headIn.getString("StepCode_");
        double rate1 = headIn.getDouble("Rate1_");
        DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));
        DataValidateException.stopRun("工序代码不允许为空！", "".equals(stepCode));

        // Passing true lets the lookup fall back to the latest confirmed piecework price for the
        // same part, step and Rate1_ when no step quotation exists.
        double stepWage = this.getLastStepWage(partCode, stepCode, rate1, true);

        // 工序信息
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        // When both lookups give 0, the step master's default wage is used. StepWage_ is 0 only if
        // none of the three sources has a price.
        if (stepWage == 0) {
            WorkStepEntity entity = workBatch.get(stepCode).get();
            if (entity != null)
                stepWage = entity.getStepWage_();
        }

        this.dataOut().head().setValue("StepWage_", stepWage);
        return true;
    }

    /**
     * 更新原单价，同时更新单据表
     *
     * @return
     * @throws DataValidateException
     */
    public boolean updateOriUP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // A document number is required. Every line of that document is repriced, and the header
        // is not written.
        DataValidateException.stopRun("更新失败，单据编号不允许为空！", "".equals(tbNo));

        MysqlQuery dsB = this.openB(tbNo);

        // 工序信息
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        dsB.first();
        // The price comes from the step quotation table, falling back to the step master's default
        // wage, but never to earlier piecework prices.
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            String stepCode = dsB.getString("StepCode_");
            double rate1 = dsB.getDouble("Rate1_");

            double stepWage = this.getLastStepWage(partCode, stepCode, rate1, false);
            if (stepWage == 0) {
                WorkStepEntity entity = workBatch.get(stepCode).get();
                if (entity != null)
                    stepWage = entity.getStepWage_();
            }
            // Lines for which no price is found keep their current OriUP_ and amount instead of
            // being reset to 0.
            if (stepWage != 0) {
                dsB.edit();
                dsB.setValue("OriUP_", stepWage);
                dsB.setValue("OriAmount_", Utils.formatFloat("0.##",
                        dsB.getDouble("Num_") * stepWage * dsB.getDouble("FinishPartRate_") * dsB.getInt("StepTimes_")));
                dsB.post();
            }
        }
        return true;
    }

    public boolean updateStatus() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            boolean result;
            // Requested status -1 voids the document, 0 reverts it to draft and 1 confirms it. Any
            // other value is rejected.
            switch (status) {
                case -1:
                    result = this.updateStatus3(tbNo);
                    break;
                case 0:
                    result = this.updateStatus0(tbNo);
                    break;
                case 1:
                    result = this.updateStatus1(tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            // Each helper either returns true or throws, so commit is reached on success and
            // skipped when a permission or state check fails.
            if (result) {
                tx.commit();
            }
        }
        return true;
    }

    /**
     * 员工计件单状态撤销为保存
     *
     * @param tbNo 单号
     * @return
     * @throws DataValidateException
     */
    private boolean updateStatus0(String tbNo) throws DataValidateException {
        // Reverting requires the cancel right on the make.plan.manage permission.
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun("您没有员工计件撤销权限，不允许撤销！", !ps.isCancel());

        MysqlQuery cdsTranH = this.openH(tbNo);
        MysqlQuery cdsTranB = this.openB(tbNo);
        MysqlQuery cdsTranHR = this.openHR(tbNo);

        // 更新员工计件
        cdsTranHR.first();
        while (cdsTranHR.fetch()) {
            cdsTranHR.edit();
            cdsTranHR.setValue("Final_", false);
            cdsTranHR.post();
        }

        // 更新员工计件单明细
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        // 更新员工计件单
        cdsTranH.edit();
        // The amounts, hours and wages computed at confirmation are left in place. Only the
        // status, final flag and update stamp change.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // The change is written to the history log, tagged with the Year1 history level.
        String tempStr = String.format("%s 撤销了生效状态的员工计件 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 员工计件状态修改为生效
     *
     * @param tbNo 单号
     * @return
     * @throws DataValidateException
     */
    private boolean updateStatus1(String tbNo) throws DataValidateException {
        // Confirming requires the finish right on the same permission.
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun("您没有员工计件生效权限，不允许生效！", !ps.isFinish());

        MysqlQuery cdsTranH = this.openH(tbNo);
        MysqlQuery cdsTranB = this.openB(tbNo);
        MysqlQuery cdsTranHR = this.openHR(tbNo);

        double amount = 0;
        double tNum = 0;
        // 计算明细表
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("OriAmount_", Utils.formatFloat("0.##",
                    cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_") *
                            cdsTranB.getDouble("FinishPartRate_") * cdsTranB.getInt("StepTimes_")));
            cdsTranB.post();
            amount += cdsTranB.getDouble("OriAmount_");
            // tNum totals the quantities of all lines and is stored on the header as TNum_.
            tNum += cdsTranB.getDouble("Num_");
        }

        // 计算计件人员信息表
        double tHour = 0;
        // The first pass recomputes each worker's coefficient hours and totals them. The split
        // below needs this complete total, so it runs as a second pass.
        cdsTranHR.first();
        while (cdsTranHR.fetch()) {
            cdsTranHR.edit();
            cdsTranHR.setValue("Final_", true);
            cdsTranHR.setValue("CoeffHour_", Utils.formatFloat("0.##", cdsTranHR.getDouble("WorkHour_") * cdsTranHR.getDouble("Coefficient_")));
            cdsTranHR.post();

            tHour += cdsTranHR.getDouble("CoeffHour_");
        }
        cdsTranHR.first();
        while (cdsTranHR.fetch()) {
            cdsTranHR.edit();
            // A worker with 0 coefficient hours gets a wage of 0. Everyone else gets amount ÷
            // total hours × own hours. For example, 300 ÷ 30 × 12 gives 120.00.
            if (cdsTranHR.getDouble("CoeffHour_") == 0) {
                cdsTranHR.setValue("Wage_", 0);
            } else {
                cdsTranHR.setValue("Wage_", Utils.roundTo(amount / tHour * cdsTranHR.getDouble("CoeffHour_"), -2));
            }
            cdsTranHR.post();
        }

        // 更新计件单
        cdsTranH.edit();
        // The header receives the recomputed amount, quantity and hours and becomes final with
        // status 1.
        cdsTranH.setValue("Amount_", amount);
        cdsTranH.setValue("TNum_", tNum);
        cdsTranH.setValue("THour_", tHour);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format("%s 确认了草稿状态的员工计件 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 员工计件单作废
     *
     * @param tbNo 员工计件单号
     * @return
     * @throws DataValidateException
     */
    private boolean updateStatus3(String tbNo) throws DataValidateException, WorkingException {
        // Voiding requires the recycle right on the same permission.
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun("您没有员工计件作废权限，不允许作废！", !ps.isRecycle());

        MysqlQuery cdsTranH = this.openH(tbNo);
        // A document already voided is rejected. So is a final one, which has to be reverted to
        // draft first.
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException("不可以重复作废单据！");
        if (cdsTranH.getBoolean("Final_"))
            throw new WorkingException("您不可以直接作废已生效的单据！");

        cdsTranH.edit();
        // Only the header status changes. Lines and worker rows stay as they are.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format("%s 作废了草稿状态的员工计件 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    public boolean appendToOP() throws DataValidateException, WorkingException, ServiceExecuteException {
        // 基础信息
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        // Input rows list the detail items (It_) to convert, and the head carries the report
        // header values.
        DataValidateException.stopRun("数据为空，无法生成报工单！", dataIn.eof());

        // 主表字段
        String deptCode = headIn.getString("DeptCode_");
        String takeDept = headIn.getString("TakeDept_");
        String workType = headIn.getString("WorkType_");
        String whCode = headIn.getString("WHCode_");
        String tbDate = headIn.getString("TBDate_");
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("计件单号不允许为空！", "".equals(tbNo));
        DataValidateException.stopRun("报工日期不允许为空！", "".equals(tbDate));
        DataValidateException.stopRun("报工部门不允许为空！", "".equals(deptCode));
        // A transfer-out department is required unless WorkType_ is "2".
        DataValidateException.stopRun("非最终制程，转出部门不允许为空！", !"2".equals(workType) && "".equals(takeDept));
        DataValidateException.stopRun("仓别不允许为空！", "".equals(whCode));

        //查询是否生成过报工单
        List<String> its = new ArrayList<>();
        MysqlQuery ds = this.openB(tbNo);

        dataIn.first();
        ds.first();
        // Every requested item found on the document is collected for the report. An item already
        // converted (ToOP_ 1) or marked as not needed (ToOP_ 2) aborts the whole call before
        // anything is written.
        while (dataIn.fetch()) {
            if (ds.locate("It_", dataIn.getString("It_"))) {
                // 记录开单项次
                its.add(dataIn.getString("It_"));

                if (ds.getInt("ToOP_") == 1) {
                    throw new WorkingException(String.format("订单号 %s，序 %s，制程 %s 已生成报工单，不允许重复生成！",
                            tbNo, ds.getInt("It_"), ds.getString("ProcCode_")));
                }
                if (ds.getInt("ToOP_") == 2) {
                    throw new WorkingException(String.format("订单号 %s，序 %s，制程 %s 已标识为不需生成报工单，不允许生成！",
                            tbNo, ds.getInt("It_"), ds.getString("ProcCode_")));
                }
            }
        }

        //获取明细数据，按订单单号、商品代码、制程分组
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", this.getCorpNo());
        f1.byField("b.TBNo_", tbNo);
        // Only the collected items are read.
        f1.byRange("b.It_", its.toArray(new String[]{}));
        // Lines are grouped by order number, order item and process, with good and scrap
        // quantities summed. Rate1_ is the part's BoxNum_. For example, two lines for the same
        // order item and process with 30 and 20 pieces become one report line of 50.
        f1.add("select b.OrdNo_,b.OrdIt_,b.PartCode_,b.ProcCode_,sum(b.Num_) as Num_,sum(b.SrcapNum_) as SrcapNum_,");
        f1.add("pi.BoxNum_ as Rate1_ from %s b ", "workpieceb");
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f1.setOrderText("group by b.OrdNo_,b.OrdIt_,b.ProcCode_");
        MysqlQuery ds1 = f1.open();

        //生成报工单
        try (Transaction tx = new Transaction(this)) {
            DataSet dataSet = new DataSet();

            this.appendOPH(dataSet, deptCode, takeDept, workType, whCode, tbDate, tbNo);
            this.appendOPB(ds1, dataSet, deptCode);

            // The report is created through a local call to the manufacturing service. The
            // returned head's TBNo_ is the new report number, and a failed call throws before any
            // line is marked.
            String opNo = ManufactureServices.TAppODToTB.Append.callLocal(this, dataSet)
                    .getHeadOutElseThrow().getString("TBNo_");

            this.dataOut().head().setValue("TBNo_", opNo);

            ds.first();
            dataIn.first();

            // Each converted item is marked with ToOP_ 1 and the report number, which blocks any
            // later attempt to convert it again.
            while (dataIn.fetch()) {
                if (ds.locate("It_", dataIn.getString("It_"))) {
                    ds.edit();
                    ds.setValue("ToOP_", 1);
                    ds.setValue("OPNo_", opNo);
                    ds.post();
                }
            }
            tx.commit();
        }

        return true;
    }

    /**
     * 报工单主表默认信息
     *
     * @param dataSet    需要传送到服务的数据集
     * @param deptCode   报工部门
     * @param takeDept   转出部门
     * @param workType   制程类型
     * @param whCode     仓别
     * @param tbDate     日期
     * @param manageNo   计件单号
     */
    private void appendOPH(DataSet dataSet, String deptCode, String takeDept, String workType,
                           String whCode, String tbDate, String manageNo) {
        // 主表默认信息
        DataRow headIn = dataSet.head();
        // The report starts as an unconfirmed draft with zeroed counters and amount. ManageNo_
        // links it back to the piecework document.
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

        // 主表不同默认信息
        headIn.setValue("WorkType_", workType);
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("DeptCode_", deptCode);
        headIn.setValue("TakeDept_", takeDept);
        headIn.setValue("ManageNo_", manageNo);
    }

    /**
     * 报工单明细默认信息
     *
     * @param ds1 明细数据结果集
     * @param dataSet 需要传送到服务的数据集
     * @param deptCode 部门代码
     */
    private void appendOPB(MysqlQuery ds1, DataSet dataSet, String deptCode) {
        // Each grouped row becomes one report line, numbered by its position in ds1.
        ds1.first();
        while (ds1.fetch()) {
            dataSet.append();
            dataSet.setValue("CorpNo_", this.getCorpNo());
            dataSet.setValue("It_", ds1.recNo());
            dataSet.setValue("OrdNo_", ds1.getString("OrdNo_"));
            dataSet.setValue("OrdIt_", ds1.getInt("OrdIt_"));
            dataSet.setValue("ProcCode_", ds1.getString("ProcCode_"));
            dataSet.setValue("PartCode_", ds1.getString("PartCode_"));
            // A part with no box quantity is treated as 1 per box, so the Num1_ division below
            // never divides by 0.
            if (ds1.getDouble("Rate1_") == 0) {
                dataSet.setValue("Rate1_", 1);
            } else {
                dataSet.setValue("Rate1_", ds1.getDouble("Rate1_"));
            }
            dataSet.setValue("OutNum_", ds1.getDouble("Num_"));
            dataSet.setValue("SrcapNum_", ds1.getDouble("SrcapNum_"));
            // The report quantity includes scrap: Num_ = OutNum_ + SrcapNum_. Num1_ counts boxes.
            // For example, 50 good plus 2 scrap gives 52, and with Rate1_ 4 that is 13 boxes.
            dataSet.setValue("Num_", dataSet.getDouble("OutNum_") + dataSet.getDouble("SrcapNum_"));
            dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            dataSet.setValue("Final_", false);
            // The price lookup receives the good quantity only (without scrap), while the line
            // amount multiplies the price by the total including scrap.
            dataSet.setValue("OriUP_", this.getOriUP(deptCode, ds1.getString("PartCode_"),
                    ds1.getString("ProcCode_"), ds1.getDouble("Num_")));
            dataSet.setValue("Amount_", dataSet.getDouble("Num_") * dataSet.getDouble("OriUP_"));
        }
    }

    /**
     * 通过部门、商品料号、制程代码、数量获取报工单单价
     *
     * @param deptCode         部门代码
     * @param partCode         商品料号
     * @param procCode         制程代码
     * @param num              数量
     * @return 报工单单价
     */
    private double getOriUP(String deptCode, String partCode, String procCode, double num) {
        // The starting price is the MakeUP_ of the first confirmed BOM process row for this part
        // and process, or 0 when there is none.
        MysqlQuery ds1 = new MysqlQuery(this);
        // 根据BOM制程取原单价
        {
            ds1.add("select l2.MakeUP_ from %s l2 ", "BOML2");
            ds1.add("inner join %s b on l2.CorpNo_=b.CorpNo_ and l2.TBNo_=b.TBNo_", "BOMB");
            ds1.add("where l2.CorpNo_='%s' and l2.ProcCode_='%s' and l2.Final_=1", this.getCorpNo(), procCode);
            ds1.add("and b.PartCode_='%s' and b.Final_=1", partCode);
        }
        ds1.open();
        double oriUP = ds1.eof() ? 0 : ds1.getDouble("MakeUP_");

        // For corp 164003, the most recent confirmed daily production line for the same part,
        // process and department takes priority and is returned directly, skipping the quotation
        // lookup.
        if ("164003".equals(this.getCorpNo())) {
            MysqlQuery dsOP = new MysqlQuery(this);
            dsOP.setMaximum(1);
            dsOP.add("select b.OriUP_ from %s b ", "ProDayB");
            dsOP.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "ProDayH");
            dsOP.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.ProcCode_='%s' ",
                    this.getCorpNo(), partCode, procCode);
            dsOP.add("and b.Final_=1 and h.DeptCode_='%s' ", deptCode);
            dsOP.add("order by h.TBDate_ desc ");
            dsOP.open();
            if (!dsOP.eof()) {
                return dsOP.getDouble("OriUP_");
            }
        }

        // 供应商询价表
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.DeptCode_", deptCode);
        f.byField("h.ProcCode_", procCode);
        f.byField("h.Final_", true);
        f.byField("b.PartCode_", partCode);
        // With a positive quantity and the quotation-grade option on, only quotation rows whose
        // MinNum_..MaxNum_ range contains the quantity are used. For example, 50 matches a 1–100
        // tier but not a 101–500 tier.
        if (num > 0 && SupplyQuotationGrade.isOn(this)) {
            f.byParam(String.format("%f between MinNum_ and MaxNum_", num));
        }
        f.add("select OriUP_ from %s h", "ProcDeputeH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        f.setOrderText("order by h.TBDate_ desc");
        f.open();
        if (!f.dataSet().eof()) {
            oriUP = f.dataSet().getDouble("OriUP_");
        } else if ("131001".equals(this.getCorpNo())) {
            // 无询价单时单价取0
            oriUP = 0;
        }

        return oriUP;
    }

    /**
     * @param partCode       商品编号
     * @param stepCode       工序代码
     * @param rate1          数量
     * @param getLastUP      是否查询最近的计件单价
     * @return
     */
    private double getLastStepWage(String partCode, String stepCode, double rate1, boolean getLastUP) {
        double result = 0;

        // 查工序的询价表
        MysqlQuery dsStep = new MysqlQuery(this);
        // The first source is the newest confirmed, non-disabled step quotation for this part and
        // step. Rate1_ plays no part in it.
        dsStep.add("select b.OriUP_ from %s b", "stepdeputeb");
        dsStep.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeh");
        dsStep.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.StepCode_='%s' and b.Final_=1 and b.Disable_=0", this.getCorpNo(), partCode, stepCode);
        dsStep.add("order by h.TBDate_ desc");
        dsStep.setMaximum(1);
        dsStep.open();
        if (!dsStep.eof()) {
            result = dsStep.getDouble("OriUP_");
        }

        // 查工序最近的员工计件记录
        if (getLastUP && result == 0) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.setMaximum(1);
            ds.add("select b.OriUP_ from %s b", "workpieceb");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "workpieceh");
            ds.add("where b.CorpNo_='%s' and b.StepCode_='%s' ", this.getCorpNo(), stepCode);
            ds.add("and b.PartCode_='%s' and b.Rate1_='%s' and b.OriUP_<>0 and b.Final_=1", partCode, rate1);
            ds.add("order by h.TBDate_ desc");
            ds.open();
            if (!ds.eof()) {
                result = ds.getDouble("OriUP_");
            }
        }

        return result;
    }

    /**
     * 重新设置数据序号
     *
     * @param cdsTranB
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // Each row's It_ is set to its current position, giving 1..n with no gaps after deletions.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * 员工计件主表
     * @param tbNo 单号
     * @return 数据集
     */
    private MysqlQuery openH(String tbNo) {
        // Loads the document header for the current corp. The result is empty when the number does
        // not exist, and callers that must not continue check eof.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "workpieceh", this.getCorpNo(), tbNo);
        cdsTmp.open();
        return cdsTmp;
    }

    /**
     * 员工计件单明细
     * @param tbNo 单号
     * @return 数据集
     */
    private MysqlQuery openB(String tbNo) {
        // Loads every detail line of the document for the current corp, in the order the database
        // returns them.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "workpieceb", this.getCorpNo(), tbNo);
        cdsTmp.open();
        return cdsTmp;
    }

    /**
     * 员工计件人员
     * @param tbNo 单号
     * @return 数据集
     */
    private MysqlQuery openHR(String tbNo) {
        // Loads every worker row of the document for the current corp.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "workpiecehr", this.getCorpNo(), tbNo);
        cdsTmp.open();
        return cdsTmp;
    }

    /**
     * 通过员工代码获取员工系数
     *
     * @param code 员工代码
     * @return
     */
    private double getCoefficient(String code) {
        // Reads the employee record by code and returns its coefficient. An unknown employee gives
        // 0, so that worker's coefficient hours become 0 as well.
        EntityOne<PhrEntity> cdsTmp = EntityOne.open(this, PhrEntity.class, code);
        PhrEntity entity = cdsTmp.get();
        return cdsTmp.isEmpty() ? 0 : entity.getCoefficient_().doubleValue();
    }
}
