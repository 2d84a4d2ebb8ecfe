/*
 * Manages one kind of document, tagged TB_ = ML, stored as a header row in TranC2H and body lines
 * in TranC2B. search lists headers with department names, append creates a draft header, download
 * returns one header with its lines, and modify rewrites a draft's header and lines. update_status
 * moves a document between draft (0), confirmed (1) and voided (-1); updateFinish changes the
 * per-line MLFinish_ flag. Confirming, undoing and finishing push signed planned quantities per
 * part and warehouse through an UpdateManager with a StockTotalBook, upload results through
 * SyncERP and append history lines. modify, update_status and updateFinish write inside a
 * Transaction that is kept only when tx.commit is reached.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.mis.other.HistoryLevel;

@Description("杂项需求单")
@Component
@Scope("prototype")
public class SvrTranML extends CustomService {

    /**
     * Each filter is added only when its input field has a value, so an empty head returns every
     * ML header of the company. TBDate_From switches on a date range whose upper bound is
     * TBDate_To.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("TB_", TBType.ML.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ of -1, 0 or 1 filters on that exact value, while -2 or lower becomes
            // Status_>-1, which returns drafts and confirmed documents and leaves out voided ones.
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("SearchText_")) {
            // The one SearchText_ value is matched against both Remark_ and ManageNo_.
            f.byLink(new String[]{"Remark_", "ManageNo_"}, headIn.getString("SearchText_"));
        }
        f.add("select * from %s", new Object[]{"TranC2H"});
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        // Department names are resolved through a batch cache keyed by DeptCode_, and each output
        // row gets a DeptName_ column filled from it.
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName_", deptName);
        }
        return true;
    }

    /**
     * The document number comes from BuildTBNo, using the corp-code variant when getBelongCorpCode
     * returns a non-empty code. That same code is stored in CostCorpNo_, so it is empty when the
     * plain variant was used.
     */
    public boolean append() {
        DataRow headIn = this.dataIn().head();

        String corpCode = ObvoroCommon.getBelongCorpCode(this);
        String tbNo = "";

        if ("".equals(corpCode)) {
            tbNo = BuildTBNo.CreateOfTB(this, TBType.ML);
        } else {
            tbNo = BuildTBNo.CreateOfTB(this, TBType.ML, corpCode);
        }

        MysqlQuery ds = new MysqlQuery(this);
        // The query is opened with a zero row limit only so a new record can be appended and
        // posted; no existing rows are needed.
        ds.setMaximum(0);
        ds.add("select * from %s", new Object[]{"TranC2H"});
        ds.add("where CorpNo_='%s'", new Object[]{this.getCorpNo()});
        ds.open();
        ds.append();
        ds.setValue("ID_", Utils.newGuid());
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("TB_", TBType.ML.name());
        ds.setValue("TBDate_", new FastDate());
        // exists is used rather than hasValue, so a WHCode_ field sent with an empty value is
        // stored as given. Only a missing field falls back to DefaultCWCode.
        if (headIn.exists("WHCode_")) {
            ds.setValue("WHCode_", headIn.getString("WHCode_"));
        } else {
            ds.setValue("WHCode_", DefaultCWCode.getString(this));
        }
        ds.setValue("TBNo_", tbNo);
        ds.setValue("Currency_", "CNY");
        ds.setValue("DeptCode_", headIn.getString("DeptCode_"));
        // A new header always starts as an unfinalised draft (Status_ 0, Final_ false) with zero
        // tax and amount, exchange rate 1 and currency CNY.
        ds.setValue("Type_", 0);
        ds.setValue("Status_", 0);
        ds.setValue("ExRate_", 1);
        ds.setValue("Final_", false);
        ds.setValue("PayType_", 1);
        ds.setValue("Tax_", 0);
        ds.setValue("TOriAmount_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("UpdateKey_", Utils.newGuid());
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("CostCorpNo_", corpCode);
        ds.post();

        // Only the generated number is returned; callers read the full record back through
        // download.
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty number stops the call before any query, and a number with no header row stops
        // it after the header query.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"TranC2H", this.getCorpNo(), tbNo});
        dsH.open();
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());
        this.dataOut().head().copyValues(dsH.current());

        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        this.dataOut().head().setValue("DeptName_", deptName);

        // User codes are converted to display names through UserList for both the last updater and
        // the creator.
        String updateUser = dsH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));

        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppName_", UserList.getName(appUser));


        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s b", new Object[]{"TranC2B"});
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", new Object[]{this.getCorpNo(), tbNo});
        // Body lines are returned in It_ order, after the header values copied into the output
        // head.
        dsB.add("order by TBNo_,It_");
        dsB.open();
        this.dataOut().appendDataSet(dsB);

        return true;
    }

    public boolean modify() throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // The Final_ flag sent by the caller is checked first, then the stored Status_; a
            // stored Status_ of 1 is refused, but a voided header (-1) is not refused here.
            if (headIn.getBoolean("Final_")) {
                throw new WorkingException("调用错误，不能保存已生效的数据！");
            }

            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new WorkingException("单据编号不允许为空！");
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"TranC2H", this.getCorpNo(), tbNo});
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            if (cdsTranH.getInt("Status_") == 1) {
                throw new WorkingException("已确认的单据不可以进行修改保存！");
            }

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"TranC2B", this.getCorpNo(), tbNo});
            cdsTranB.open();
            cdsTranH.edit();
            // TBDate_, DeptCode_ and ManageNo_ change only when supplied, but Remark_ is always
            // written from the input, so a request without Remark_ overwrites the stored remark.
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }
            if (headIn.hasValue("DeptCode_")) {
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            }
            if (headIn.hasValue("ManageNo_")) {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (this.dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else {
                    cdsTranB.delete();
                }
            }
            // The 500-line limit is checked after deletions; the thrown error leaves tx.commit
            // unreached, so neither the header edit nor the deletions are kept.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", this.dataIn().size() > 500);

            this.dataIn().first();
            // Each input line edits the stored line with the same It_, or is appended with
            // identity fields and descriptive columns copied from the input. CWCode_, Num_ and
            // Remark_ are written on both paths.
            while (this.dataIn().fetch()) {
                int it = this.dataIn().getInt("It_");
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.setValue("PartCode_", this.dataIn().getString("PartCode_"));
                    cdsTranB.copyRecord(this.dataIn().current(),
                            new String[]{"Desc_", "Spec_", "Unit_", "SpareNum_", "CostUP_", "CurStock_", "Final_"});
                }
                cdsTranB.setValue("CWCode_", this.dataIn().getString("CWCode_"));
                cdsTranB.setValue("Num_", this.dataIn().getDouble("Num_"));
                cdsTranB.setValue("Remark_", this.dataIn().getString("Remark_"));
                cdsTranB.post();
            }
            setBodyReindex(cdsTranB);

            // The response carries the saved header and the renumbered lines, not the request.
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);

            tx.commit();
            return true;
        }
    }

    public boolean update_status() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");

            boolean result;
            // Requested status -1 voids, 0 undoes a confirmation and 1 confirms; any other value
            // throws before any data is read.
            switch (status) {
                case -1: // 作废
                    result = updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: // 撤销生效
                    result = updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 确认生效
                    result = updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            // Each helper shown here either returns true or throws, so commit happens on every
            // normal return.
            if (result) {
                tx.commit();
            }
            return true;
        }
    }

    /**
     * Each input row names TBNo_, It_ and the wanted MLFinish_ value (2 to finish, 0 to reopen).
     * All rows share one UpdateManager booked to the current month, and its stock changes run once
     * after every row is handled.
     */
    public boolean updateFinish() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery dsB = new MysqlQuery(this);
            PassportRecord passport = new PassportRecord(this, "make.purchase.manage");
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String tbNo = this.dataIn().getString("TBNo_");
                int it = this.dataIn().getInt("It_");
                int finish = this.dataIn().getInt("MLFinish_");
                // The same query object is reused for each row, so clear drops the previous SQL
                // before the next line is loaded.
                dsB.clear();
                dsB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and It_=%d", new Object[]{"TranC2B", this.getCorpNo(), tbNo, it});
                dsB.open();
                String errorMsg = String.format("订单 %s-%s 不存在", tbNo, it);
                DataValidateException.stopRun(errorMsg, dsB.eof());
                // Only confirmed lines (Final_ true) can change. fail returns before commit, so
                // edits already made for earlier rows in this call are not kept.
                if (!dsB.getBoolean("Final_")) {
                    return this.fail("草稿或作废状态的单据不允许结案");
                }

                // A line already at the requested value is skipped: no edit, no stock entry and no
                // history line.
                if (dsB.getInt("MLFinish_") == finish) {
                    continue;
                }
                dsB.edit();
                dsB.setValue("MLFinish_", finish);
                dsB.post();

                String partCode = dsB.getString("PartCode_");
                String cwCode = dsB.getString("CWCode_");
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                // The open quantity is Num_ minus TakeNum_. Example: Num_ 10 and TakeNum_ 4 give
                // 6, posted as -6 when finishing and +6 when reopening.
                double planNum = dsB.getDouble("Num_") - dsB.getDouble("TakeNum_");
                if (finish == 2) {
                    // The permission check comes after the line was posted and its stock entry
                    // added, but a refusal returns before um.execute and commit, so neither takes
                    // effect.
                    if (!passport.isFinish()) {
                        return this.fail("您没有订单结案的权限");
                    }
                    data.setPlanNum(planNum * -1);
                    // 记录流程历史
                    String tempStr = String.format("%s 在 %s 结案了杂项需求单 %s-%d", getUserCode(), new Datetime(), tbNo,
                            it);
                    HistoryLevel.Year1.append(this, tempStr);
                } else if (finish == 0) {
                    if (!passport.isCancel()) {
                        return this.fail("您没有订单反结案的权限");
                    }
                    data.setPlanNum(planNum);
                    // 记录流程历史
                    String tempStr = String.format("%s 在 %s 反结案了杂项需求单 %s-%d", getUserCode(), new Datetime(), tbNo,
                            it);
                    HistoryLevel.Year1.append(this, tempStr);
                } else {
                    // Any MLFinish_ value other than 0 or 2 ends the call with a failure, after
                    // that line's flag was already posted but without a commit.
                    return this.fail(String.format("订单 %s-%s 结案状态 %d 错误!", this.dataIn().getString("TBNo_"),
                            this.dataIn().getInt("It_"), finish));
                }
            }
            // 同步ERP
            SyncERP sync = new SyncERP(this);
            // ds is the input dataset itself, so the two audit columns are added to the request
            // data and filled on every row before it is uploaded.
            DataSet ds = this.dataIn();
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            while (ds.fetch()) {
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
            }

            // The upload is tried a second time when the first returns false; the second result is
            // not checked.
            boolean success = sync.upload(this.dataIn(), "FinishML", ds);
            if (!success) {
                sync.upload(this.dataIn(), "FinishML", ds);
            }

            // Stock changes run after the ERP upload and before the commit.
            um.execute();

            tx.commit();
            return true;
        }
    }

    /**
     * Sets It_ on each line to its record number as the cursor walks from the first row.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Undoes a confirmation. The checks run in this order: permission, the ToAcc_ transfer flag,
     * the closed-period check for the TBDate_ month, then the current status.
     */
    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        PassportRecord ps = new PassportRecord(this, "make.purchase.manage");
        DataValidateException.stopRun("您没有杂项需求单撤销权限，不允许撤销！", !ps.isCancel());
        if (cdsTranH.getInt("ToAcc_") == 1) {
            throw new WorkingException("此单已抛转至财务不允许撤销！");
        }
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        if (cdsTranH.getInt("Status_") == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        } else {
            // The stock book month follows the document's TBDate_, not the current month. Each
            // line posts -Num_, the mirror of confirmation, and gets Final_ cleared.
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPlanNum(cdsTranB.getDouble("Num_") * -1);
            }
            um.execute();
            // The header goes back to draft only after the stock changes have been executed.
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // 同步ERP
            SyncERP sync = new SyncERP(this);
            // The ERP payload is the updated header as head plus every body line.
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.appendDataSet(cdsTranB);
            sync.upload(this.dataIn(), "TranML", dsErp);
            String tempStr = String.format("%s 撤消了已生效的杂项需求单 %s", this.getSession().getUserName(),
                    tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * Confirms a draft. Unlike undo and void, it opens with allowEof false, so a missing header
     * throws TBNoNotFindException before the permission check.
     */
    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        openTranDetail(cdsTranH, cdsTranB, tbNo, false);
        PassportRecord ps = new PassportRecord(this, "make.purchase.manage");
        DataValidateException.stopRun("您没有杂项需求单确认权限，不允许确认！", !ps.isFinish());
        TWHControl whs = TWHControl.getWHControl(this);
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        if (cdsTranH.getInt("Status_") == 1) {
            throw new WorkingException("不可以重复确认单据！");
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException("不可以确认已作废单据！");
        } else {
            // This one company code also requires a non-empty Remark_ before confirmation.
            if ("131001".equals(getCorpNo())) {
                String remark = cdsTranH.getString("Remark_");
                if (Utils.isEmpty(remark)) {
                    throw new WorkingException("异动原因为空，生效失败！");
                }
            }
            cdsTranH.edit();
            // With this option on, TBDate_ moves to today before stock is posted, so the book
            // month follows the new date, while the period check above used the old one.
            if (UpdateTBDateToEffectiveDate.isOn(this)) {
                cdsTranH.setValue("TBDate_", new FastDate());
            }
            // When warehouse control is whcNone, the header warehouse is replaced with a fixed
            // literal, so the empty-warehouse check below can only fail when control is on.
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", "仓库");
            }
            cdsTranH.post();
            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode)) {
                throw new WorkingException("仓别不允许为空");
            }
            // The header edits above are already posted; throwing here for an empty body leaves
            // them uncommitted.
            if (cdsTranB.eof()) {
                throw new WorkingException("单身记录为空，不允许确认单据！");
            }
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();
                // Each line posts +Num_ for its part and CWCode_ on the document date, the reverse
                // of updateStatus0.
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPlanNum(cdsTranB.getDouble("Num_"));
            }
            um.execute();
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // 同步ERP
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.appendDataSet(cdsTranB);
            sync.upload(this.dataIn(), "TranML", dsErp);
            String tempStr = String.format("%s 确认了草稿状态的杂项需求单 %s", this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * Voids a draft. Voided or already final headers are refused; it only changes the header
     * status and audit fields, with no stock entries and no ERP upload.
     */
    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        PassportRecord ps = new PassportRecord(this, "make.purchase.manage");
        DataValidateException.stopRun("您没有杂项需求单作废权限，不允许作废！", !ps.isRecycle());
        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException("不可以重复作废单据！");
        } else if (cdsTranH.getBoolean("Final_")) {
            throw new WorkingException("您不可以直接作废已生效的单据！");
        } else {
            cdsTranH.edit();
            cdsTranH.setValue("Status_", -1);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            String tempStr = String.format("%s 作废了草稿状态的杂项需求单 %s", this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * Loads the header and all body lines of one document into the caller's queries. With allowEof
     * false a missing header throws; the body query opens in both cases.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean allowEof)
            throws TBNoNotFindException {
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", new Object[]{"TranC2H", this.getCorpNo(), tbNo});
        cdsTranH.open();
        if (!allowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"TranC2B", this.getCorpNo(), tbNo});
        cdsTranB.open();
    }
}
