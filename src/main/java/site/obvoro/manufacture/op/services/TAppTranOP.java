/*
 * Serves work-report documents kept as a header row in ProDayH with detail rows in ProDayB, all
 * keyed by CorpNo_ and TBNo_. Search and download read headers or one full document, and
 * SearchODToOP lists order lines for building new reports. Append and Modify write the header and
 * its rows inside one transaction. update_status sends a status change to one of three private
 * helpers, which load the document through OpenTranDetail. Every write path ends by flushing the
 * OPFinishNum, ProcDeputeWithNum and ProcDayWithOrder beans.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope makes Spring create a new service object for each bean lookup.
 */
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TAppTranOP extends CustomService {

    /**
     * Loads the header for ATBNo into cdsTranH, then its detail rows into cdsTranB. When AllowEof
     * is true, a missing header does not throw, and the detail query still runs. Every caller in
     * this class passes true.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "ProDayH", getCorpNo(), ATBNo);
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);

        cdsTranB.clear();
        // The detail query is keyed on the CorpNo_ read from the loaded header, which matches
        // getCorpNo() because the header query filters on it.
        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "ProDayB", cdsTranH.getString("CorpNo_"), ATBNo);
        cdsTranB.open();
    }

    /**
     * Lists headers that match the optional filters in the input head, then adds display names to
     * each output row.
     */
    public boolean Search() {
        BuildQuery f = new BuildQuery(this);
        f.byField("ph.CorpNo_", getCorpNo());
        if (dataIn().head().exists("DeptCode_")) {
            f.byField("ph.DeptCode_", dataIn().head().getString("DeptCode_"));
        }
        if (dataIn().head().exists("TBNo_")) {
            f.byField("ph.TBNo_", dataIn().head().getString("TBNo_"));
        }
        // With the ShowAllCus option on, the caller picks the applicant through AppUser_.
        // Otherwise results are limited to reports applied for by the current user.
        if (ShowAllCus.isOn(this)) {
            f.byField("ph.AppUser_", dataIn().head().getString("AppUser_"));
        } else
            f.byField("ph.AppUser_", getUserCode());
        if (dataIn().head().exists("Status_")) {
            // A Status_ above -2 matches exactly. -2 or lower means every non-voided report: for
            // example, -2 becomes Status_>-1 and returns statuses 0 and 1. If Status_ is absent,
            // no status filter applies.
            if (dataIn().head().getInt("Status_") > -2)
                f.byField("ph.Status_", dataIn().head().getInt("Status_"));
            else
                f.byParam("ph.Status_>-1");
        }
        // TBDate_To is read whenever TBDate_From is present, so callers must send both.
        if (dataIn().head().exists("TBDate_From"))
            f.byBetween("ph.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        if (dataIn().head().exists("MaxRecord_"))
            f.setMaximum(dataIn().head().getInt("MaxRecord_"));
        f.add("select ph.* ");
        f.add("from %s ph ", "ProDayH");

        MysqlQuery cdsTmp = f.open();
        // The rows are copied into dataOut, and the returned dataset is the one enriched below, so
        // the names land in the response.
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        // The batch cache serves department lookups for all rows, instead of one entity query per
        // row.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        for (dataOut.first(); dataOut.fetch(); ) {
            // Stored under DeptName here, while download uses DeptName_ for the same value.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName", deptName);

            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(appUser));

            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(updateUser));
        }
        return true;
    }

    /**
     * Returns one document, with the header in the output head and its detail rows, including part
     * description, spec, readme URL and unit, in the body.
     */
    public boolean download() throws WorkingException {
        var TBNo = dataIn().head().getString("TBNo_");
        var cdsTranH = new MysqlQuery(this);
        var cdsTranB = new MysqlQuery(this);
        cdsTranH.add("select ph.* from %s ph where ph.CorpNo_='%s' and ph.TBNo_='%s'",
                "ProDayH", getCorpNo(), TBNo);
        cdsTranH.setMaximum(1);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new WorkingException(String.format("单据编号 %s 不存在！", TBNo));
        }

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Every header column is copied first, so the three display names added next are extra
        // fields beside the raw codes.
        dataOut().head().copyValues(cdsTranH.current());
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName_", deptName);

        // The inner join drops any detail row whose PartCode_ has no PartInfo row in the same
        // corporation, so the body can hold fewer rows than ProDayB.
        cdsTranB.add("select P.Desc_,P.Spec_,P.ReadmeUrl_,P.Unit_,B.* from %s B inner join %s P " +
                        "on B.PartCode_=P.Code_ and B.CorpNo_=P.CorpNo_ where B.CorpNo_='%s' and B.TBNo_='%s' ",
                "ProDayB", "PartInfo", getCorpNo(), TBNo);
        cdsTranB.open();
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Lists finalized order lines that still have a positive MakeNum_, each paired with a process
     * and unit price taken from finalized BOM data for its part.
     */
    public boolean SearchODToOP() {
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Final_", 1);
        f.byParam("b.MakeNum_>0");
        if (dataIn().head().exists("CusCode_"))
            f.byField("h.CusCode_", dataIn().head().getString("CusCode_"));
        if (dataIn().head().exists("TBNo_"))
            f.byField("b.TBNo_", dataIn().head().getString("TBNo_"));
        if (dataIn().head().exists("PartCode_"))
            f.byField("b.PartCode_", dataIn().head().getString("PartCode_"));
        if (dataIn().head().exists("ProcCode_"))
            f.byField("s.ProcCode_", dataIn().head().getString("ProcCode_"));
        if (dataIn().head().exists("TBDate_From"))
            f.byBetween("h.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        // Selects only the order columns plus ProcCode_, ProcUP_ and MakeNum_ a report needs, not
        // every OrdH/OrdB field.
        f.add("select h.TBDate_,h.TBNo_,h.WHCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.Num_,b.OutDate_,b.Remark_,s.ProcCode_,s.ProcUP_,b.MakeNum_ ");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b On h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        // The derived table s lists, for each part, the process codes and prices of finalized BOM
        // headers with finalized BOML2 rows. A part with three such processes yields three output
        // rows per order line.
        f.add("left join (select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ from %s bb ", "BOMB");
        f.add("left join %s l2 on bb.CorpNo_=l2.CorpNo_ and ", "BOML2");
        f.add("bb.TBNo_=l2.TBNo_ where bb.CorpNo_='%s' and bb.Final_=1 and l2.Final_=1)s ", getCorpNo());
        // A left join keeps order lines with no BOM process, returning null ProcCode_ and ProcUP_.
        // A ProcCode_ filter, however, removes those rows.
        f.add("on s.CorpNo_='%s' and b.CorpNo_=s.CorpNo_ and b.PartCode_=s.PartCode_ ", getCorpNo());
        // Rows come out grouped by order number and line number, with lines of one order in
        // sequence.
        f.setOrderText("order By b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;

    }

    /**
     * Reverts an effective report to draft: header Status_ becomes 0 and Final_ false on the
     * header and every detail row.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, WorkingException, DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);
        // Rejects the change when the report's month is closed. The month is passed as yyyyMM, so
        // a TBDate_ of 2024-03-15 checks period 202403.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // Only a report in neither status 0 nor -1 can be reverted, which in practice means an
        // effective one.
        if (cdsTranH.getInt("Status_") == 0)
            throw new WorkingException("不可以重复撤消单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // The loop advances with next() after each post, so every detail row is visited once.
        for (cdsTranB.first(); !cdsTranB.eof(); ) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            cdsTranB.next();
        }

        // The flushes run after the status change so the three beans see the new state.
        Application.getBean(OPFinishNum.class).flush(this);
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDayWithOrder.class).flush(this);
        String tempStr = String.format("%s 撤消了已生效的报工单 %s", this.getSession().getUserName(), ATBNo);
        // Records who reverted which report in the history log at level Year1.
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Confirms a draft: header Status_ becomes 1, and Final_ becomes true on the header and all
     * detail rows. The same month-close check applies as when reverting.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, WorkingException, DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // Reports already effective or voided are refused, so only drafts move to status 1.
        if (cdsTranH.getInt("Status_") == 1)
            throw new WorkingException("不可以重复生效单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException("不可以确认已作废单据！");
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        for (cdsTranB.first(); !cdsTranB.eof(); ) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            cdsTranB.next();
        }
        Application.getBean(OPFinishNum.class).flush(this);
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDayWithOrder.class).flush(this);
        String tempStr = String.format("%s 确认了草稿状态的报工单 %s", this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Voids a draft by setting Status_ to -1. Detail rows are left unchanged, and unlike the other
     * two transitions it makes no month-close check.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, WorkingException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException("不可以重复作废单据！");
        // A finalized report must first be reverted with status 0 before it can be voided.
        if (cdsTranH.getBoolean("Final_"))
            throw new WorkingException("您不可以直接作废已生效的单据！");
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        Application.getBean(OPFinishNum.class).flush(this);
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDayWithOrder.class).flush(this);
        String tempStr = String.format("%s 作废了草稿状态的报工单 %s", this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Creates a report under a newly generated number inside a transaction, with the input head
     * becoming the header and each input row a detail row.
     */
    public boolean Append() throws WorkingException {
        String maxTBNo;
        try (Transaction tx = new Transaction(this)) {
            maxTBNo = BuildTBNo.CreateOfTB(this, TBType.OP);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayH", getCorpNo(), maxTBNo);
            cdsTranH.setMaximum(1);
            cdsTranH.open();
            // The new number must not already exist in ProDayH; otherwise the exception leaves the
            // transaction uncommitted.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                // Header fields come from the input head, then number, applicant and update stamps
                // are overwritten so the client cannot set them.
                cdsTranH.copyRecord(dataIn().head(), cdsTranH.fields());
                cdsTranH.setValue("TBNo_", maxTBNo);
                cdsTranH.setValue("AppUser_", getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();

                cdsTranB.add("select * from %s", "ProDayB");
                // Opening with a maximum of 0 gives an empty dataset that carries ProDayB's
                // columns, ready for append.
                cdsTranB.setMaximum(0);
                cdsTranB.open();
                for (dataIn().first(); !dataIn().eof(); ) {
                    cdsTranB.append();
                    cdsTranB.copyRecord(dataIn().current(), cdsTranB.fields());
                    // Each row takes the generated number, whatever TBNo_ the input row held.
                    cdsTranB.setValue("TBNo_", maxTBNo);
                    cdsTranB.post();
                    dataIn().next();
                }
                dataOut().head().copyValues(cdsTranH.current());
                dataOut().appendDataSet(cdsTranB);
            } else {
                throw new WorkingException(String.format("单据编号 %s 已存在，不允许重复添加！", maxTBNo));
            }
            tx.commit();
        }
        // The flushes run after the try block, so they happen only once the commit has gone
        // through.
        Application.getBean(OPFinishNum.class).flush(this);
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDayWithOrder.class).flush(this);
        return true;
    }

    /**
     * Replaces the header fields and all detail rows of an existing draft with the input data,
     * inside one transaction.
     */
    public boolean Modify() throws TBNoNotFindException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            String TBNo = dataIn().head().getString("TBNo_");
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // An empty number is refused before any query. A report is also refused if the input
            // claims Final_, or the stored header is finalized or voided.
            if ("".equals(TBNo)) {
                throw new WorkingException("单据编号不允许为空！");
            }
            if (dataIn().head().getBoolean("Final_"))
                throw new WorkingException("不能保存已生效的单据！");
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayH", getCorpNo(), TBNo);
            cdsTranH.setMaximum(1);
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(TBNo);
            }
            if (cdsTranH.getBoolean("Final_") || cdsTranH.getInt("Status_") == -1)
                throw new WorkingException("不能保存已生效或已作废的单据！");
            cdsTranH.edit();
            // Any input head field that matches a column overwrites it, including Status_ if sent.
            // Only the update stamps are forced afterwards.
            cdsTranH.copyRecord(dataIn().head(), cdsTranH.fields());
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' ", "ProDayB", getCorpNo(), TBNo);
            cdsTranB.open();
            // The loop has no next(), so it relies on delete() removing the current row until eof,
            // which clears every old detail row.
            for (cdsTranB.first(); !cdsTranB.eof(); ) {
                cdsTranB.delete();
            }
            // Rows are rebuilt from the input and all take the header's number. An input with no
            // rows leaves the report with no details.
            for (dataIn().first(); !dataIn().eof(); ) {
                cdsTranB.append();
                cdsTranB.copyRecord(dataIn().current(), cdsTranB.fields());
                cdsTranB.setValue("TBNo_", TBNo);
                cdsTranB.post();
                dataIn().next();
            }
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            // Here the flushes sit inside the try, after the commit, so a failing flush still
            // follows a committed save.
            Application.getBean(OPFinishNum.class).flush(this);
            Application.getBean(ProcDeputeWithNum.class).flush(this);
            Application.getBean(ProcDayWithOrder.class).flush(this);
        }
        return true;
    }

    /**
     * Sends the requested Status_ to a helper: 0 reverts, 1 confirms and -1 voids. Any other value
     * throws, and the transaction is committed only when the chosen helper returns without an
     * exception.
     */
    public boolean update_status() throws TBNoNotFindException, WorkingException, DataValidateException {

        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            Integer Status = dataIn().head().getInt("Status_");
            String TBNo = dataIn().head().getString("TBNo_");
            switch (Status) {
                case 0:
                    UpdateStatus0(cdsTranH, cdsTranB, TBNo);
                    break;
                case 1:
                    UpdateStatus1(cdsTranH, cdsTranB, TBNo);
                    break;
                case -1:
                    UpdateStatus3(cdsTranH, cdsTranB, TBNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(Status));
            }
            tx.commit();
        }
        return true;
    }
}
