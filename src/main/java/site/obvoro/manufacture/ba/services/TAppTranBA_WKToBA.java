/*
 * Adds material lines to an existing draft requisition document, one input row per work-plan
 * number, by expanding each plan's order product through its BOM. execute opens the document store
 * and a stock UpdateManager inside one transaction, then calls appendBA for every input row.
 * appendBA reads the work plan, its order line, the order's MakeListB usage rows and the purchase
 * replacement log, then shapes the BOM list. It merges that list into the store's body query and
 * queues stock pick deltas on the shared UpdateManager. Notes for skipped products collect in a
 * shared StringBuffer returned as MsgInfo; only after all rows are appended are the books
 * executed, the store saved and the transaction committed.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkToBA;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.PartreplaceLogEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;

/**
 * Prototype scope makes Spring create a new instance per lookup, so the session set by setSession
 * belongs to one caller; the class passes itself as the handle to every query, option check and
 * service call it makes.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-12-15")
public class TAppTranBA_WKToBA implements IService, IHandle {
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    /**
     * Must be set before execute, because every query and option check below receives this object
     * as its handle.
     */
    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * Head fields are BANo_ (the required target document), ProcCode_ and ProcName_ (an optional
     * procedure filter and its display name) and IsImportAll; each body row carries WKNo_ and an
     * optional PartCode_ filter. The three corp options are read once here, so every row sees the
     * same settings.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("领料单号不能为空！", !headIn.hasValue("BANo_"));
        String baNo = headIn.getString("BANo_");
        String procCode = headIn.getString("ProcCode_");
        String procName = headIn.getString("ProcName_");
        boolean isImportAll = headIn.getBoolean("IsImportAll");
        boolean cwCtrl = EnableTranDetailCW.isOn(this);
        boolean enableWorkToBA = EnableWorkToBA.isOn(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);

        try (Transaction tx = new Transaction(this)) {
            TranBAStore store = TBFactory.getBean(this, TBType.BA);
            store.open(baNo);
            // Only a document whose Status_ is 0 may be changed; any other status aborts before
            // anything is written.
            if (store.getQuery(0).getInt("Status_") != 0) {
                throw new DataValidateException(String.format("当前领料单 %s 不是草稿状态，不允许进行此操作！", baNo));
            }

            UpdateManager um = new UpdateManager(this);
            // Stock books post into the month of the document date, not the current month.
            um.setBookMonth(store.getQuery(0).getFastDate("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            // Shared across rows: appendBA appends a note here when the procedure filter skips a
            // product, instead of failing the whole import.
            StringBuffer msg = new StringBuffer();
            dataIn.first();
            while (dataIn.fetch()) {
                String workNo = dataIn.getString("WKNo_");
                String partCode = dataIn.getString("PartCode_");

                // An empty work number stops the import; save and commit are never reached, so
                // rows already appended are not stored.
                DataValidateException.stopRun("派工单号不允许为空！", "".equals(workNo));
                appendBA(store, um, workNo, procCode, procName, partCode, isImportAll, msg, cwCtrl, enableWorkToBA, enableMakelistbByIt);
            }

            DataSet dataOut = new DataSet();
            if (msg != null) {
                dataOut.head().setValue("MsgInfo", msg.toString());
            }

            // Books run only after every row has queued its pick quantity, then the document is
            // saved and the commit comes last, so an exception anywhere leaves commit unreached.
            um.execute();
            store.save();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    private void appendBA(TranBAStore store, UpdateManager um, String workNo, String procCode, String procName,
                          String code, boolean isImportAll, StringBuffer msg, boolean cwCtrl, boolean enableWorkToBA, boolean enableMakelistbByIt) throws PartNotFindException, DataValidateException, ServiceExecuteException {
        MysqlQuery dsPlan = new MysqlQuery(this);
        dsPlan.add("select * from %s", "WorkPlan");
        dsPlan.add("where CorpNo_='%s'", getCorpNo());
        // Backslashes and single quotes in the work number are escaped before it is placed in the
        // SQL text.
        dsPlan.add("and TBNo_='%s'", workNo.replace("\\", "\\\\").replace("'", "''"));
        dsPlan.open();

        DataValidateException.stopRun("没有找到派工单号：" + workNo, dsPlan.eof());

        // These three values drive the rest: the BOM is exploded for workNum units of the product
        // on this order line.
        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");
        double workNum = dsPlan.getDouble("Num_");

        MysqlQuery dsMake = new MysqlQuery(this);
        dsMake.add("select * from %s ", "MakeListB");
        dsMake.add("where CorpNo_='%s' and OrdNo_='%s' ", getCorpNo(), ordNo);
        dsMake.open();

        // MakeListB holds per-part NeedNum_ and TakeNum_ for the order and may be empty, except
        // for corps in the langWang list, which must have it.
        if (dsMake.eof() && CustomerList.langWangCsmCorpNos().contains(getCorpNo())) {
            throw new DataValidateException(String.format("该订单 %s 还未导入BOM表，请先在采购计划中导入！", ordNo));
        }

        // Only final orders are read, and the order number plus item must match exactly one line;
        // zero or several lines abort.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("b.TBNo_", ordNo);
        f.byField("b.It_", ordIt);
        f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,h.ManageNo_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_ ");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        MysqlQuery dsOrdB = f.open();

        if (dsOrdB.eof()) {
            throw new DataValidateException(String.format("没有找到指定的订单号: %s-%s", ordNo, ordIt));
        }
        if (dsOrdB.size() > 1) {
            throw new DataValidateException(String.format("订单%s序号%s重复！", ordNo, ordIt));
        }

        // Purchase-type replacements for the order are summed per original/replacement pair,
        // narrowed to this item when the by-item option is on.
        MysqlQuery dsLog = new MysqlQuery(this);
        dsLog.add("select PartCode_,RePartCode_,sum(Num_) as Num_");
        dsLog.add("from %s", "t_part_replace_log");
        dsLog.add("where CorpNo_='%s' and OrdNo_='%s'", getCorpNo(), ordNo);
        dsLog.add("and ReplaceType_=%s", PartreplaceLogEntity.ReplaceType.采购.ordinal());
        if (enableMakelistbByIt){
            dsLog.add("and OrdIt_=%s",ordIt);
        }
        dsLog.add("group by PartCode_,RePartCode_");
        dsLog.open();

        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
        String manageNo = dsOrdB.getString("ManageNo_");
        // A supplier code found for the order product takes the place of the order's customer code
        // in the BOM export.
        Optional<String> supCode = ObvoroCommon.checkDBSupCode(this, ordNo, dsOrdB.getString("PartCode_"));
        String cusCode = supCode.isEmpty() ? dsOrdB.getString("CusCode_") : supCode.get();
        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of("product", dsOrdB.getString("PartCode_"), "makeNum", workNum, "cusCode", cusCode)).getDataOutElseThrow();
        // An empty BOM aborts, except for one corp code, which falls back to the MakeListB list
        // further down.
        if (dsDetail.size() == 0 && !"184022".equals(getCorpNo())) {
            throw new DataValidateException(String.format("此产品【%s】BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！", descSpec));
        }
        // With a procedure code, rows of other procedures are deleted; the loop advances only in
        // the keep branch and relies on delete to move onto the next row.
        if (!"".equals(procCode)) {
            dsDetail.first();
            while (!dsDetail.eof()) {
                if (!procCode.equals(dsDetail.getString("ProcCode_"))) {
                    dsDetail.delete();
                } else {
                    dsDetail.next();
                }
            }
            dsDetail.first();
            // If no row is left, the product is skipped with a note in msg and the work plan is
            // not flagged ToBA_, while the other input rows carry on.
            if (dsDetail.size() == 0 && !"184022".equals(getCorpNo())) {
                msg.append(String.format("产品【%s】BOM表材料中不存在相应制程 %s，未导入该产品材料！<br/>", descSpec, procName));
                return;
            }
        }

        // Fallback for the one corp code: the material list comes from MakeListB, and an empty
        // result there aborts.
        if (dsDetail.size() == 0 && "184022".equals(getCorpNo())) {
            dsDetail = getMakelistB(ordNo);
            if (dsDetail.size() == 0) {
                throw new DataValidateException(String.format("单号 %s 产品 【%s】 不存在订单用料表，不允许自动生成领料单草稿单！", ordNo, descSpec));
            }
        }
        // A part code in the input row keeps only that material; an unmatched code leaves an empty
        // list, so no body lines are added, but the plan is still flagged below.
        if (!"".equals(code)) {
            dsDetail.first();
            while (!dsDetail.eof()) {
                if (!code.equals(dsDetail.getString("PartCode_"))) {
                    dsDetail.delete();
                } else {
                    dsDetail.next();
                }
            }
        }

        // 替料补料
        if (!dsLog.eof()) {
            // Each logged pair moves up to the logged quantity from the original part to its
            // replacement. Example: original Num_ 10, logged 4 gives original 6 and replacement
            // plus 4; logged 15 gives original 0 and replacement plus 10. Pairs whose original
            // part is not in the list are ignored.
            while (dsLog.fetch()) {
                String rePartCode = dsLog.getString("RePartCode_");
                String partCode = dsLog.getString("PartCode_");
                if (dsDetail.locate("PartCode_", partCode)) {
                    String reprocCode = dsDetail.getString("ProcCode_");
                    String cwCode = dsDetail.getString("CWCode_");
                    String remark = dsDetail.getString("Remark_");
                    double DetailNum = dsDetail.getDouble("Num_");
                    double LogNum = dsLog.getDouble("Num_");
                    // 原材料数量减少
                    if (DetailNum - LogNum <= 0) {
                        dsDetail.setValue("Num_", 0);
                    } else {
                        dsDetail.setValue("Num_", DetailNum - LogNum);
                    }
                    // 替代料数量增加
                    if (dsDetail.locate("PartCode_", rePartCode)) {
                        // The replacement row already exists, so it gains what the original row
                        // gave up: the logged quantity, at most what the original row held.
                        dsDetail.setValue("Num_", dsDetail.getDouble("Num_") + (DetailNum > LogNum ? LogNum : DetailNum));
                    } else {
                        // A new replacement row copies the procedure, warehouse and remark of the
                        // original row.
                        dsDetail.append();
                        dsDetail.setValue("PartCode_", rePartCode);
                        dsDetail.setValue("Num_", DetailNum > LogNum ? LogNum : DetailNum);
                        dsDetail.setValue("ProcCode_", reprocCode);
                        dsDetail.setValue("CWCode_", cwCode);
                        dsDetail.setValue("Remark_", remark);
                    }
                }
            }
        }

        // Against MakeListB: with IsImportAll, a part already fully taken (TakeNum_ >= NeedNum_)
        // is dropped; otherwise, unless EnableWorkToBA is on, the quantity becomes the outstanding
        // need. Example: NeedNum_ 100 and TakeNum_ 40 give Num_ 60.
        if (!dsMake.eof()) {
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_"))) {
                    if (dsMake.getDouble("TakeNum_") >= dsMake.getDouble("NeedNum_") && isImportAll) {
                        dsDetail.delete();
                    } else {
                        if (!enableWorkToBA) {
                            dsDetail.setValue("Num_", dsMake.getDouble("NeedNum_") - dsMake.getDouble("TakeNum_"));
                        }
                    }
                }
            }
        }
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);

        // Marks the work plan as transferred to a requisition.
        dsPlan.edit();
        dsPlan.setValue("ToBA_", 1);
        dsPlan.post();

        // 启用派工扫码
        // 如果需要，则更新派工制程的单据状态变更为 已领料；
        if (EnableScanWPQRCode.isOn(this)) {
            SqlWhere where = SqlWhere.create(this, WPProcDetailEntity.class, workNo);
            if (!Utils.isEmpty(procCode)) {
                where.eq("ProcCode_", procCode);
            }
            SqlText sql = where.build();
            EntityMany.open(this, WPProcDetailEntity.class, sql)
                    .updateAll(s -> s.setStatus_(WPProcDetailEntity.ProcStatusEnum.已领料));
        }

        // The header remark gains ",product,customer short name" once per product; the customer
        // comes from the order even when a supplier code fed the BOM.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_"));

        cdsTranH.edit();
        if (!cdsTranH.getString("Remark_").contains(descSpec + "," + cusName)) {
            cdsTranH.setValue("Remark_", cdsTranH.getString("Remark_") + "," + descSpec + "," + cusName);
        }
        // Remarks longer than 60 characters are cut down and end with "...".
        if (cdsTranH.getString("Remark_").length() > 60) {
            cdsTranH.setValue("Remark_", Utils.copy(cdsTranH.getString("Remark_"), 1, 57) + "...");
        }
        // For the listed corp codes the header takes the order's management number; with several
        // work plans, the last one processed wins.
        if ("184006".equals(getCorpNo()) || "184022".equals(getCorpNo()) ||
                "184009".equals(getCorpNo()) || "194005".equals(getCorpNo()) ||
                "204015".equals(getCorpNo()) || "204017".equals(getCorpNo()) ||
                "214007".equals(getCorpNo()) || "224026".equals(getCorpNo()) ||
                CustomerList.CustomerWeiPaiList().contains(getCorpNo())) {
            cdsTranH.setValue("ManageNo_", manageNo);
        }
        cdsTranH.post();

        // Every part code is prepared before any lookup, so the second loop can read each part's
        // master data.
        GetPartInfo partInfo = new GetPartInfo(this);
        for (DataRow rs : dsDetail) {
            partInfo.prepare(rs.getString("PartCode_"));
        }
        String cwCode = cdsTranH.getString("WHCode_");
        for (DataRow rs : dsDetail) {
            String partCode = rs.getString("PartCode_");
            // The quantity is rounded to the decimal places of its unit; three corp codes round up
            // to a whole number instead, and one corp truncates semi-finished parts to an integer.
            int point = ObvoroCommon.getPoint(this, rs.getString("Unit_"));
            double num = Utils.roundTo(rs.getDouble("Num_"), -point);
            if ("204020".equals(getCorpNo()) || "204017".equals(getCorpNo()) || "222019".equals(getCorpNo())) {
                num = Utils.ceil(rs.getDouble("Num_"));
            }
            if ("214007".equals(getCorpNo()) && "半成品".equals(rs.getString("Class1_"))) {
                num = (int) rs.getDouble("Num_");
            }
            // Lines merge per part and order, plus item when by-item is on, so several work plans
            // of the same order add into one line; oldNum keeps the prior quantity for the stock
            // delta.
            boolean isLocate;
            if (enableMakelistbByIt) {
                isLocate = cdsTranB.locate("PartCode_;OrdNo_;OrdIt_", partCode, ordNo, ordIt);
            } else {
                isLocate = cdsTranB.locate("PartCode_;OrdNo_", partCode, ordNo);
            }
            double oldNum = isLocate ? cdsTranB.getDouble("Num_") : 0;
            if (isLocate) {
                // A merged line adds the new quantity and refreshes current stock and the amount,
                // rounded to two decimals.
                cdsTranB.edit();
                cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + num);
                cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
                cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
            } else {
                store.appendBody();
                cdsTranB.edit();

                cdsTranB.setValue("PartCode_", partCode);
                cdsTranB.setValue("Num_", num);
                // With per-line warehouse control the BOM row's warehouse is kept; otherwise the
                // header warehouse applies.
                if (cwCtrl) {
                    cdsTranB.setValue("CWCode_", rs.getString("CWCode_"));
                } else {
                    cdsTranB.setValue("CWCode_", cwCode);
                }
                PartinfoEntity part = partInfo.lookup(partCode);
                cdsTranB.setValue("Desc_", part.getDesc_());
                cdsTranB.setValue("Spec_", part.getSpec_());
                cdsTranB.setValue("Unit_", part.getUnit_());
                // A zero box number is stored as rate 1, so Num1_ below never divides by zero for
                // new lines. Example: Num_ 24 and BoxNum_ 12 give Num1_ 2.
                cdsTranB.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
                cdsTranB.setValue("CostUP_", part.getCostUP_());
                cdsTranB.setValue("OriUP_", part.getInUP_());
                cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
                cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
                cdsTranB.setValue("OrdNo_", ordNo);
                cdsTranB.setValue("OrdIt_", ordIt);
                cdsTranB.setValue("Remark_", rs.getString("Remark_"));
                if ("194005".equals(getCorpNo())) {
                    cdsTranB.setValue("Remark_", descSpec);
                }
                cdsTranB.setValue("WKNo_", workNo);
                cdsTranB.setValue("ProcCode_", rs.getString("ProcCode_"));

                // For one corp, weight per axle is Num_ / AxleNum_ to two decimals, and length is
                // the ceiling of weight × 1000 / volume × 1000. Example: Num_ 50 and AxleNum_ 10
                // give 5.00; with volume 2 the length is 2,500,000.
                if ("224023".equals(getCorpNo())) {
                    cdsTranB.setValue("AxleNum_", rs.getDouble("AxleNum_"));
                    if (rs.getDouble("AxleNum_") != 0.0) {
                        cdsTranB.setValue("SingleWeight_", Utils.roundTo(cdsTranB.getDouble("Num_") / rs.getDouble("AxleNum_"), -2));
                        if (part.getVolume_() != null && part.getVolume_() != 0) {
                            cdsTranB.setValue("SingleLength_", Utils.ceil((cdsTranB.getDouble("SingleWeight_") * 1000) / part.getVolume_() * 1000));
                        }
                    }
                }
            }
            cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
            cdsTranB.post();

            // Caps the line's merged total at the order's outstanding need unless EnableWorkToBA
            // is on. Example: NeedNum_ 100 and TakeNum_ 40 leave 60 outstanding, so a line of 75
            // is set to 60.
            if (dsMake.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                double needNum = dsMake.getDouble("NeedNum_") - dsMake.getDouble("TakeNum_");
                if (cdsTranB.getDouble("Num_") >= needNum && !enableWorkToBA) {
                    cdsTranB.edit();
                    cdsTranB.setValue("Num_", needNum);
                    cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
                    cdsTranB.post();
                }
            }

            // Queues the change in picked quantity for the book run in execute: the line's final
            // quantity minus what it held before this row. Example: old 20 and now 35 give 15.
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            data.setPickNum(cdsTranB.getDouble("Num_") - oldNum);
        }
    }

    /**
     * Builds a BOM-shaped list from the order's MakeListB rows joined to part master data, with
     * NeedNum_ as Num_ and InUP_ as OriUP_; parts missing from PartInfo drop out of the inner
     * join.
     */
    private DataSet getMakelistB(String ordNo) {
        DataSet dataSet = new DataSet();
        var ds = new MysqlQuery(this);
        ds.add("select ml.PartCode_,ml.NeedNum_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CWCode_ from %s ml", "MakeListB");
        ds.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        ds.add("where ml.CorpNo_='%s' and ml.OrdNo_='%s'", getCorpNo(), ordNo);
        ds.open();
        while (ds.fetch()) {
            dataSet.append();
            dataSet.setValue("PartCode_", ds.getString("PartCode_"));
            dataSet.setValue("Desc_", ds.getString("Desc_"));
            dataSet.setValue("Spec_", ds.getString("Spec_"));
            dataSet.setValue("Unit_", ds.getString("Unit_"));
            dataSet.setValue("OriUP_", ds.getDouble("InUP_"));
            dataSet.setValue("Num_", ds.getDouble("NeedNum_"));
            dataSet.setValue("CWCode_", ds.getString("CWCode_"));
        }
        return dataSet;
    }
}
