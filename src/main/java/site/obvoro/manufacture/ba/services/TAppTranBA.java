/*
 * Serves production material requisition documents kept as a header row in TranC2H and body lines
 * in TranC2B. It loads them for editing and printing, moves them between draft (0), effective (1),
 * pending approval (2) and void (-1), and maintains lot details, returns, splits, merges and the
 * related work plans. Status changes go through update_status, updateStatusAll or the static
 * AppendTranBA and cancelTranBA, which hand a pair of MysqlQuery objects to UpdateStatus1,
 * UpdateStatus0 or UpdateStatus3; those reload the document with OpenTranDetail, queue stock
 * entries in an UpdateManager, run it once after the line loop, then post the header and push it
 * to ERP sync. Read methods fill this service's dataOut, while most write methods open their own
 * Transaction and commit only at the end.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.BAOrderPicking;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.stock.entity.Tranc2bEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.common.u9.SearchU9Impl;
import site.obvoro.manufacture.ml.services.UpdateMakeList;
import site.obvoro.manufacture.ml.services.WorkPlan_batchAppend;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;
import site.obvoro.manufacture.op.services.UpdateDeptStock;
import site.obvoro.manufacture.tf.services.UpdateProcStock;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.ah.TAppTranAH;
import site.obvoro.stock.lotNo.LotNo_BA;
import site.obvoro.stock.lotNo.SvrLotNo;

/**
 * Prototype scope gives every Application.getBean call its own instance with its own dataIn and
 * dataOut, which is what lets AppendTranBA, appendByOD and splitBADetail fill a fresh bean's input
 * without touching the calling service's data.
 */
@Component
@Scope("prototype")
@Description("领料单")
@LastModified(main = "王明", name = "王明", date = "2024-04-24")
public class TAppTranBA extends CustomService {

    //下载
    public interface TAppTranBA_downloadImpl extends PluginsImpl {
        /**
         * Called by download once the header and body are in dataOut, one plugin after another in
         * list order, so a plugin can read or add to everything download produced.
         */
        void attachData(TAppTranBA service, DataSet data);
    }

    /**
     * Fails with DataValidateException on an empty TBNo_ and with DataQueryException when no
     * header exists; otherwise dataOut holds the header columns plus display names, and the body
     * lines. deleteBody calls this to obtain the full document before rebuilding it.
     */
    @Description("载入领料单单据内容")
    public boolean download() throws TBNoNotFindException, DataException {
        // Plugins are collected first but only run at the very end, after the header and body are
        // complete.
        List<TAppTranBA_downloadImpl> pluginsList = PluginsFactory.getPluginsList(this, TAppTranBA_downloadImpl.class);
        DataRow headIn = dataIn().head();
        // The department cache is created up front and used only for the header's DeptName.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", getCorpNo(), tbNo);
        cdsTranH.open();
        // Stops before the body query when the header is missing, so a stale number never returns
        // lines without a head.
        if (cdsTranH.eof()) {
            throw new DataQueryException(tbNo);
        }
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // For corporation 214021 with an export flag, extra columns and their two joins are added
        // under the same condition; the select list and the joins must stay in step or the query
        // refers to unknown aliases.
        cdsTranB.add("select b.*,p.BoxUnit_");
        if ("214021".equals(getCorpNo()) && headIn.hasValue("export")) {
            cdsTranB.add(",r.ManageNo_,r.PartModel_,r.ConfigGG_,r.ConfigML_,wp.Remark_");
        }
        cdsTranB.add("from %s b", "TranC2B");
        // Inner join on PartInfo: a body line whose PartCode_ has no PartInfo row is left out of
        // the result.
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        if ("214021".equals(getCorpNo()) && headIn.hasValue("export")) {
            // In export mode this inner join also drops lines whose WKNo_ has no WorkPlan row,
            // while the review table is only left-joined and may give empty columns.
            cdsTranB.add("inner join %s wp on b.CorpNo_=wp.CorpNo_ and b.WKNo_=wp.TBNo_", "WorkPlan");
            cdsTranB.add("left join %s r on b.CorpNo_=r.CorpNo_ and b.TBNo_=r.TBNo_", "t_reviewod");
        }
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.open();

        // All header columns are copied first; the name fields set below are added on top of them.
        dataOut().head().copyValues(cdsTranH.current());
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        BatchCache<ReceiveDispatchEntity> RDBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
        // Receive/dispatch, accounting item and department names are looked up by code through
        // batch caches; users are named through UserList.
        String RDName = RDBatch.getOrDefault(ReceiveDispatchEntity::getName_, cdsTranH.getString("RDCode_"));
        dataOut().head().setValue("RDName_", RDName);
        BatchCache<AccountingItemEntity> ItemBatch = EntityQuery.findBatch(this, AccountingItemEntity.class);
        String itemName = ItemBatch.getOrDefault(AccountingItemEntity::getName_, cdsTranH.getString("ItemCode_"));
        dataOut().head().setValue("ItemName_", itemName);
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName", deptName);
        // The body goes in only after the header is fully filled, and the plugins then see both.
        dataOut().appendDataSet(cdsTranB);
        pluginsList.forEach(item -> item.attachData(this, dataOut()));
        return true;
    }

    /**
     * Returns one row per part for the document, with the summed quantity, the current month's
     * stock in the header warehouse, and a suggested quantity of required minus stock.
     */
    public boolean transferOrder() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }

        MysqlQuery dsB = new MysqlQuery(this);
        // ifnull turns a missing StockNum row into 0, so a part never stocked in that warehouse
        // suggests its whole quantity.
        dsB.add("select b.PartCode_,b.Desc_,b.Spec_,b.It_,b.Unit_,sum(b.Num_) Num_,ifnull(s.Stock_,0) as Stock_");
        dsB.add("from %s b", "TranC2B");
        dsB.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
        // Stock is taken for the current year-month from new Datetime(), not the document's month,
        // and matched on the header's WHCode_ rather than each line's CWCode_.
        dsB.add("left join %s s on s.CorpNo_=b.CorpNo_ and s.YM_='%s' and s.PartCode_=b.PartCode_ and s.CWCode_=h.WHCode_", "StockNum", (new Datetime()).getYearMonth());
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
        dsB.add("group by b.PartCode_");
        dsB.open();
        dsB.first();
        // suggestNum_ is not clamped: Num_ 100 with Stock_ 30 gives 70, while Num_ 100 with Stock_
        // 120 gives -20.
        dsB.forEach(item -> {
            item.setValue("suggestNum_", item.getDouble("Num_") - item.getDouble("Stock_"));
        });
        dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * Writes planning figures into the current record of data: NeedNum_ and TakeNum_ from
     * MakeListB for the order and part, OrdNum from the order line's MakeNum_, and ProductName_ as
     * "Desc_,Spec_". Each value falls back to 0 or "" when its row is missing.
     */
    public void setMakeListBInfo(DataSet data, String ordNo, String ordIt, String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select NeedNum_,TakeNum_ from %s", "MakeListB");
        ds.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s'", getCorpNo(), ordNo, partCode);
        ds.openReadonly();
        // With several MakeListB rows for the same order and part, only the first row's figures
        // are used.
        data.setValue("NeedNum_", ds.eof() ? 0 : ds.getDouble("NeedNum_"));
        data.setValue("TakeNum_", ds.eof() ? 0 : ds.getDouble("TakeNum_"));
        // The same query object is cleared and reused for the OrdB lookup; the MakeListB values
        // were already copied out.
        ds.clear();
        ds.add("select MakeNum_,Desc_,Spec_ from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), ordNo, ordIt);
        ds.openReadonly();
        data.setValue("OrdNum", ds.eof() ? 0 : ds.getDouble("MakeNum_"));
        // Order line description and spec are joined with a comma, for example "Bolt" and "M8"
        // give "Bolt,M8".
        data.setValue("ProductName_", ds.eof() ? "" : String.join(",", ds.getString("Desc_"), ds.getString("Spec_")));
    }

    /**
     * Lists the document's lines in It_ order with a TotalNum in the header that sums the stored
     * Num_ of every line.
     */
    public boolean search_TranC2B() {
        DataRow headIn = dataIn().head();
        double TotalNum = 0;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,SpareNum_,OriUP_,OriAmount_,Remark_,CurStock_");
        cdsTmp.add("from %s", "TranC2B");
        cdsTmp.add("where CorpNo_=N'%s' and TBNo_=N'%s'", getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.add("order by It_");
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        // Lines whose PartCode_ is {04} show Num_ 0, yet their stored quantity still counts toward
        // TotalNum: lines of 5 and 3 where the second is {04} show 5 and 0 with a total of 8.
        while (dataOut().fetch()) {
            double num = dataOut().getDouble("Num_");
            if ("{04}".equals(dataOut().getString("PartCode_"))) {
                dataOut().setValue("Num_", 0);
            } else {
                dataOut().setValue("Num_", num);
            }
            TotalNum += num;
        }
        dataOut().head().setValue("TotalNum", TotalNum);
        return true;
    }

    /**
     * Reloads header and body of tbNo into the two caller-owned queries; both are cleared first so
     * the same objects can be reused across documents, as updateCWCode and mergeBA do. With
     * AllowEof false a missing header throws; with true it returns and the body is still opened.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof) throws DataQueryException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", getCorpNo(), tbNo);
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof()) {
            throw new DataQueryException(tbNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", getCorpNo(), tbNo);
        cdsTranB.open();
    }

    /**
     * Confirms a document on behalf of another service: a fresh bean and fresh queries are used,
     * and no transaction is opened here, so the caller's transaction decides whether the change is
     * kept.
     */
    public static void AppendTranBA(IHandle handle, String tbNo) throws ServiceException, DataException {
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        TAppTranBA obj = Application.getBean(handle, TAppTranBA.class);
        obj.UpdateStatus1(dsH, dsB, tbNo);
    }

    /**
     * Cancels an effective document and then voids it. The order is required because UpdateStatus3
     * refuses a header whose Final_ is true, and UpdateStatus0 clears that flag.
     */
    public static void cancelTranBA(IHandle handle, String tbNo) throws ServiceException, DataException {
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        TAppTranBA obj = Application.getBean(handle, TAppTranBA.class);
        obj.UpdateStatus0(dsH, dsB, tbNo);
        // Clearing is enough before voiding, since UpdateStatus3 reloads both queries itself
        // through OpenTranDetail.
        dsH.clear();
        dsB.clear();
        obj.UpdateStatus3(dsH, dsB, tbNo);
    }

    /**
     * Returns the part's CostUP_, falling back to InUP_ when the cost is 0, and 0 when the part is
     * unknown: CostUP_ 0 with InUP_ 12.5 returns 12.5.
     */
    public Double GetCostUP(String ACode) {
        double Result = 0.0;
        MysqlQuery cdsCost = new MysqlQuery(this);
        cdsCost.add("select Code_,InUP_,CostUP_ from %s where CorpNo_=N'%s' and Code_='%s' ", "PartInfo", getCorpNo(), ACode);
        cdsCost.open();
        if (!cdsCost.eof()) {
            Result = cdsCost.getDouble("CostUP_");
            if (Result == 0) {
                Result = cdsCost.getDouble("InUP_");
            }
        }
        return Result;
    }

    /**
     * Deletes one body line by rebuilding the document without it and saving the whole document
     * through TAppTranBA_modify inside a transaction that is committed only when the modify
     * service reports a positive state.
     */
    public boolean deleteBody() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            // 查找将要删除的物件编号
            String it = dataIn().head().getString("It_");
            // 判断it是否有值，没有值不允许删除
            if ("".equals(it)) {
                return fail("生产领料单单序不允许为空！");
            }

            // 调取维护服务，获得明细
            this.download();
            DataSet dataOut = dataOut();

            dataOut.first();
            while (dataOut.fetch()) {
                // locate searches the whole set for the line with this It_ and deletes that
                // record.
                if (dataOut.locate("It_", it)) {
                    dataOut.delete();
                }
            }
            // 重新排序
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }

            // 生成Service标准参数
            DataSet dataIn = dataIn();
            // dataIn is emptied and refilled with the rebuilt header and body, because the modify
            // service takes the whole document from it.
            dataIn().clear();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            // 维护明细
            TAppTranBA_modify svr = Application.getBean(this, TAppTranBA_modify.class);
            DataSet status = svr.execute(this, dataIn());
            boolean result = status.state() > 0;
            // 操作是否成功
            if (result) {
                // When the modify service reports failure the transaction is closed without commit
                // and false is returned.
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Adds amount to the department's Amount_ and throws when the department code does not exist;
     * callers pass a negative amount to take an earlier total back out, as UpdateStatus0 does with
     * -TOriAmount_.
     */
    private void UpdateAmount(String deptCode, Double amount) throws DataQueryException {
        EntityOne.open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new DataQueryException(String.format("%s 部门不存在", deptCode)))
                .update(item -> item.setAmount_(item.getAmount_() + amount));

    }

    /**
     * Reverses a confirmed document back to draft. After the permission, closed-month,
     * accounting-transfer, status, type and report checks it reverses every stock, planning and
     * work-in-progress entry made by UpdateStatus1, resets lot status, clears the header's Final_
     * and Status_, subtracts the amount from the department, pushes to ERP and finally runs the
     * queued stock update.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        DataValidateException.stopRun("您没有生产领料单撤销权限，不允许撤销！", !ps.isCancel());

        // AllowEof is false, so a missing document throws before any check that reads header
        // fields.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        // The closed-month check uses the document month as yyyyMM and runs before anything is
        // written.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        ITransferAcc accBean = ITransferAcc.getBean(TBType.BA);
        if (accBean != null) {
            // A document already transferred to the finance side cannot be cancelled; the check is
            // skipped when no ITransferAcc bean exists for BA.
            if (accBean.isToAccAP(this, tbNo)) {
                throw new DataValidateException("此单已抛转至财务不允许撤销！");
            }
        }

        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        // When a U8 plugin is registered it checks this document number against its materialout
        // sync before any change is made.
        if(u8.isPresent()){
            u8.get().isSyncToU8(this, tbNo, List.of("materialout"));
        }


        // Status 0 means already cancelled and -1 means void; both end the call with a message
        // naming who voided it and when.
        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException("不可以重复撤消单据！");
        else if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // Refuses a header whose TB_ is not BA, guarding against a number reached through another
        // document type.
        if (!TBType.BA.name().equals(cdsTranH.getString("TB_")))
            throw new DataValidateException("当前单据对应单别不是领料单，不允许撤销，请重新进入此单据！");

        //检查此领料单是否由报工单自动生成
        if (!"".equals(cdsTranH.getString("ManageNo_"))) {
            String msg = String.format("此单据由报工单自动生成，不允许直接撤销领料单，如有需要请撤销对应的报工单 %s ", cdsTranH.getString("ManageNo_"));
            //如果存在对应的报工单，提示不允许撤销
            DataValidateException.stopRun(msg, this.existsOPToBA(cdsTranH.getString("ManageNo_")));
        }
        //启用工作流时，撤销时同步更新流程状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.BA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When workflow is enabled for BA, the flow record is updated before the stock reversal
        // starts.
        if (workFlowEnabled){
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }

        UpdateManager um = new UpdateManager(this);
        // The book month comes from the document date, so the reversal posts into the same month
        // as the confirmation did.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();

        // With work-order QR scanning on, department codes longer than 12 characters are cut to 12
        // and process-level stock is also updated.
        boolean scanQrCode = EnableScanWPQRCode.isOn(this);
        // 处理序列号
        LotNo_BA bean = Application.getBean(this, LotNo_BA.class);
        // Collects each lot-managed part once, so its lot status is reset a single time after the
        // loop however many lines it has.
        Set<String> items = new HashSet<>();

        // 校验工单
        boolean validateOP = CorpConfig.cancelBAValidateOP(this);

        //计划工单：根据行号更新备料欠数
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);

        // Each line is marked not effective before its stock entries are queued.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            //处理序列号
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }
            // Num_ stays positive here so each entry is the mirror of UpdateStatus1: Num_ 10,
            // SpareNum_ 2, OriUP_ 5 gives Stock +10, OutNum -10 and OutAmount -40, cancelling the
            // earlier -10, 10 and 40.
            double num = cdsTranB.getDouble("Num_");
            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");

            //产品库存表 -1
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);

            // The stock log gets the positive quantity with type 0, against the negated quantity
            // with type 1 written on confirmation.
            stockLog.append(this, cdsTranH.getString("TBNo_"),
                    cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"),
                    cdsTranB.getString("CWCode_"), num, 0);

            // 需备料件备料欠数
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            data.setPickNum(cdsTranB.getDouble("Num_"));
            data.setPlanNum(cdsTranB.getDouble("Num_"));

            // Lines tied to an order take Num_ back off the make list, per order line when
            // EnableMakelistbByIt is on and per part otherwise.
            if (!"".equals(cdsTranB.getString("OrdNo_"))) {
                // 回写计划工单备领料欠数
                UpdateMakeList uml = new UpdateMakeList(this);
                uml.setOrdNo(cdsTranB.getString("OrdNo_"));
                if(enableMakelistbByIt){
                    uml.update(cdsTranB.getInt("OrdIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                }else{
                    uml.update(cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                }
                //校验工单
                if(validateOP){
                    this.validateOP(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("It_"));
                }
            }

            // 如果是自动合领单则需更新生产部门的在制库存
            if (!"".equals(cdsTranB.getString("ProductCode_"))) {
                UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                // Example: with scanning on, a 16-character department code is shortened to its
                // first 12 characters; with scanning off the code is used whole.
                upDept.setDeptCode(!scanQrCode || cdsTranH.getString("DeptCode_").length() <= 12 ? cdsTranH.getString("DeptCode_")
                        : cdsTranH.getString("DeptCode_").substring(0, 12));
                upDept.setPartCode(cdsTranB.getString("ProductCode_"));
                upDept.setInNum(cdsTranB.getDouble("MakeNum_") * -1);
                upDept.exec();
            }

            // 如果是启用二维码工单，需更新工序在制库存
            if (scanQrCode && !"".equals(cdsTranB.getString("ProductCode_"))
                    && !"".equals(cdsTranB.getString("ProcCode_"))) {
                UpdateProcStock upProc = Application.getBean(this, UpdateProcStock.class);
                upProc.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upProc.setDetpCode(cdsTranH.getString("DeptCode_"));
                upProc.setProcCode(cdsTranB.getString("ProcCode_"));
                upProc.setPartCode(cdsTranB.getString("ProductCode_"));
                upProc.setInNum(cdsTranB.getDouble("MakeNum_") * -1);
                upProc.update();
            }
        }
        // Passes -1 for each lot-managed part, where confirmation passes 1.
        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }
        // The header returns to draft with sync status 0 so the ERP side picks up the change.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // The department amount is reduced by the header total before the header is posted.
        UpdateAmount(cdsTranH.getString("DeptCode_"), -1 * cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();

        //同步至ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBA", ds);

        // 执行更新库存
        um.execute();

        // 跨月撤销时异步回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.
                    dataIn().head().
                    setValue("TBNo_", tbNo);
            svr.setSubject("生产领料单跨月撤销库存回算" + tbNo);
            svr.exec();
        }
        // A one-year history entry records who cancelled which document.
        String tempStr = String.format("%s 撤消了已生效的生产领料单 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    // 单据是否存在已生效的报工单，只处理单号前缀为OP
    public boolean existsOPToBA(String tbNo) {
        // 如果单号不是报工单，则不检查
        if (!tbNo.startsWith("OP")) {
            // Only numbers starting with OP are checked; any other manage number counts as no
            // report, and cancelling is allowed.
            return false;
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);
        // A report counts only when its ProDayH header has Final_ = 1.
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "ProDayH", getCorpNo(), tbNo);
        cdsTmp.open();
        return !cdsTmp.eof();
    }

    /**
     * 校验报工单，如果存在已生效的最终制程报工单时，不允许撤销领料单
     *
     * @param ordNo 工单号
     * @param ordIt 工单行号
     * @throws DataQueryException 抛出异常
     */
    private void validateOP(String ordNo, int ordIt) throws DataQueryException {
        // A single matching row is enough, so the query is limited to one record.
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s b", "ProDayB");
        // Only report headers with WorkType_ = 2 are considered, matched to the order number and
        // order line of the requisition line.
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.WorkType_=2", "ProDayH");
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s' and b.Final_=1", getCorpNo(), ordNo, ordIt);
        ds.open();
        if (!ds.eof()) {
            // Throwing here aborts UpdateStatus0 before any header change.
            throw new DataQueryException(String.format("订单 %s 序 %s 已存在最终制程报工单，不允许撤销！", ordNo, ordIt));
        }
    }

    //审核
    public interface TAppTranBA_UpdateStatus1Impl extends PluginsImpl {
        // 启用流程时，生效前对单身进行附件校验
        void UpdateStatus1_attachValidate(IHandle handle, MysqlQuery tranB) throws DataException;
    }

    // 生效
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {

        // 生效验证权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        // Requires the finish permission on stock.tran.ba before the document is even loaded.
        DataValidateException.stopRun("您没有生产领料单生效权限，不允许生效！", !ps.isFinish());

        // Plugins are gathered before loading; they are used only if workflow turns out to be
        // enabled.
        List<TAppTranBA_UpdateStatus1Impl> pluginsList = PluginsFactory.getPluginsList(this,
                TAppTranBA_UpdateStatus1Impl.class);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        TWHControl whs = TWHControl.getWHControl(this);
        // Month starts are compared, so any date in the current month passes and only later months
        // are refused.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())){
            throw new DataValidateException(
                    String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }
        if (Utils.isEmpty(cdsTranH.getString("DeptCode_"))){
            throw new DataValidateException("部门不允许为空，请选择领料部门！");
        }
        // isDepute throws when the department does not exist; subcontract departments skip the
        // department-level rules below.
        boolean isDepute = isDepute(cdsTranH.getString("DeptCode_"));
        boolean scanQrCode = EnableScanWPQRCode.isOn(this);
        if (!isDepute) {
            // For corporations 224023 and 231185 a code of 16 or 20 characters is accepted without
            // a lookup; any other length is refused only when QR scanning is on and an enabled
            // child department exists.
            if ("224023".equals(getCorpNo()) || "231185".equals(this.getCorpNo())){
                // 这些公司允许部门为四级或者末级
                String deptCode = cdsTranH.getString("DeptCode_");
                // Starts as true for other lengths and is then replaced by the result of the child
                // lookup.
                boolean hasSubDept = deptCode.length() != 16 && deptCode.length() != 20;
                if (hasSubDept){
                    // 查询部门是否有子部门
                    SqlWhere where = SqlWhere.create(this, DeptEntity.class);
                    SqlText sqlText = where.eq("CorpNo_", getCorpNo()).eq("Disable_", 0).build();
                    // A child is a code of exactly four more characters: code 0101 matches
                    // 0101____, such as 01010001.
                    sqlText.add("and Code_ like '%s____'", deptCode);
                    hasSubDept = EntityQuery.findMany(this, DeptEntity.class, sqlText).size() > 0;
                }
                if (scanQrCode && hasSubDept){
                    throw new DataQueryException("领料部门必须为三级部门或者四级部门或者末级部门！");
                }
            } else {
                // Other corporations with QR scanning need a 16-character department code.
                if (scanQrCode && cdsTranH.getString("DeptCode_").length() != 16){
                    throw new DataValidateException("领料部门必须为三级部门！");
                }
            }
        }
        if (!TBType.BA.name().equals(cdsTranH.getString("TB_")))
            throw new DataValidateException("当前单据对应单别不是领料单，不允许生效，请重新进入此单据！");
        // 是否存在启用中的流程
        boolean WorkFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.BA.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        // With workflow enabled, plugins validate attachments first, then the configured flow
        // class decides whether the document may take effect right now.
        if (WorkFlowEnabled){
            // 看当前单据是否带有附件，用插件方式提供
            for(TAppTranBA_UpdateStatus1Impl plugin : pluginsList){
                plugin.UpdateStatus1_attachValidate(this,cdsTranB);
            }
            WorkflowImpl obj = null;
            // 查询配置的流程
            String FlowClass=WorkflowConfig.getFlowClass(this,TBType.BA);
            obj=Application.getBean(this, FlowClass);
            //调用接口判定
            if (!obj.check(cdsTranH.current())){
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);  //待审核
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }
        // Runs before the month and status checks and edits body lines, filling ProductCode_ and
        // MakeNum_ that the department and process stock steps below read.
        writeBackProductCode(cdsTranB,tbNo);

        // 检查单据所在月份是否已经结账
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // Refuses a document already effective or void; draft and pending-approval documents
        // continue.
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException("不可以重复确认单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以确认已作废单据！");

        // 管理编号为OP单时，回写单号到其备注中
        String manageNo = cdsTranH.getString("ManageNo_");
        // Only manage numbers starting with OP get this document number appended to the report's
        // remark.
        if (!Utils.isEmpty(manageNo) && manageNo.startsWith(TBType.OP.name())){
            writeBackTBNoToOPRemark(manageNo,tbNo);
        }
        cdsTranH.edit();
        // With UpdateTBDateToEffectiveDate on, the document date becomes today; the stock book
        // month set below is read after this change.
        if (UpdateTBDateToEffectiveDate.isOn(this))
            cdsTranH.setValue("TBDate_", new FastDate());
        // Without warehouse control the header warehouse is forced to the fixed name 仓库, so the
        // empty-warehouse check below passes and every line later gets this name.
        if (whs.equals(TWHControl.whcNone))
            cdsTranH.setValue("WHCode_", "仓库");
        cdsTranH.post();
        // 检验单身数据
        if (cdsTranB.eof())
            throw new DataQueryException(String.format("%s单身记录为空，不允许确认单据！", tbNo));
        // 检查仓别
        String WHCode = cdsTranH.getString("WHCode_");
        if ("".equals(WHCode))
            throw new DataValidateException("仓别不允许为空");
        // Sum of line amounts at cost, written to TOriAmount_ and added to the department amount.
        double fOriAmount = 0;
        // 合计--出库
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // Only confirmation asks the total book to record the last movement date.
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        // 出库明细
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BA bean = (LotNo_BA) Application.getBean(this, LotNo_BA.class);
        // Insertion order keeps parts in first-seen order while summing quantities per lot-managed
        // part across lines.
        Map<String,Double> items = new LinkedHashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Returns use their own document type, so a negative quantity stops the whole
            // confirmation.
            if (cdsTranB.getDouble("Num_") < 0){
                throw new DataValidateException("领料数量不允许为负数，退料请做生产领料退回单！");
            }
            cdsTranB.edit();
            // With no or header-level warehouse control every line takes the header warehouse;
            // with body-level control each line must already carry its own.
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", WHCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException("仓别不允许为空");
                    break;
            }
            // Price is fixed at confirmation from the part's cost: cost 12.5 and Num_ 4 give
            // OriUP_ 12.5 and OriAmount_ 50, whatever price the draft held.
            double costUP = GetCostUP(cdsTranB.getString("PartCode_"));
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("CostUP_", costUP);
            cdsTranB.setValue("OriUP_", costUP);
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();

            // 进行仓库权限检查
            CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"), "BA");

            fOriAmount = fOriAmount + cdsTranB.getDouble("OriAmount_");
            // Quantities are negated to mean goods leaving: Num_ 10, SpareNum_ 2 and OriUP_ 5 give
            // Stock -10, OutNum 10 and OutAmount (-10 - -2) * 5 * -1 = 40.
            double num = -cdsTranB.getDouble("Num_");
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            //更新库存--总库存--出库
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);
            //更新库存-台帐
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);
            //更新临时库存--已领数量
            MrpNumStockData data1 = um.add(new MrpNumStockData());
            data1.setDate(cdsTranH.getFastDate("TBDate_"));
            data1.setPartCode(cdsTranB.getString("PartCode_"));
            data1.setCwCode(cdsTranB.getString("CWCode_"));
            // Pick and plan quantities are posted negative, the mirror of UpdateStatus0.
            data1.setPickNum(num);
            data1.setPlanNum(num);
            // 更新领料情况表（mrpb）
            if (cdsTranB.getString("OrdNo_") != null && !"".equals(cdsTranB.getString("OrdNo_"))) {
                UpdateMakeList uml = new UpdateMakeList(this);
                uml.setOrdNo(cdsTranB.getString("OrdNo_"));
                // 根据控制参数更新制令单领料情况表--已领料数量按总需求或者父件取数取值
                if (enableMakelistbByIt){
                    uml.update(cdsTranB.getInt("OrdIt_"),cdsTranB.getString("PartCode_"),cdsTranB.getDouble("Num_"));
                } else {
                    uml.update(cdsTranB.getString("PartCode_"),cdsTranB.getDouble("Num_"));
                }
            }
            // 更新部门在制品库存
            // 如果填写商品号，则需要更新部门库存--生产领料更新入库
            if (!"".equals(cdsTranB.getString("ProductCode_"))){
                UpdateDeptStock upDept =  Application.getBean(this, UpdateDeptStock.class);
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                // Same rule as in cancellation: with scanning on, codes longer than 12 characters
                // are cut to 12.
                upDept.setDeptCode(scanQrCode && cdsTranH.getString("DeptCode_").length() > 12 ? cdsTranH.getString("DeptCode_").substring(0, 12) : cdsTranH.getString("DeptCode_"));
                upDept.setPartCode(cdsTranB.getString("ProductCode_"));
                upDept.setInNum(cdsTranB.getDouble("MakeNum_"));
                upDept.exec();
            }

            // 更新工序在制品表
            if (scanQrCode && !"".equals(cdsTranB.getString("ProductCode_")) && !"".equals(cdsTranB.getString("ProcCode_"))){
                UpdateProcStock upProc =  Application.getBean(this, UpdateProcStock.class);
                upProc.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upProc.setDetpCode(cdsTranH.getString("DeptCode_"));
                upProc.setProcCode(cdsTranB.getString("ProcCode_"));
                upProc.setPartCode( cdsTranB.getString("ProductCode_"));
                upProc.setInNum(cdsTranB.getDouble("MakeNum_"));
                upProc.update();
            }
            // 添加批号记账
            if (bean.isUseLotNo(this,cdsTranB.getString("PartCode_"))){
                String lotNo = cdsTranB.getString("LotNo_");
                if (Utils.isEmpty(lotNo)){
                    throw new DataValidateException(String.format("商品 %s,%s 已启用批号管理，批号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                }
                // Only the text before the first backtick is kept, so "A-1`" becomes "A-1".
                if (lotNo.contains("`")){   //因为复制后lotNo为'XXX-1`' ,使用``分开
                    String[] arr = lotNo.split("`");
                    lotNo=arr[0];   //获取前面部分
                }
                // 先查有没有这个商品这个单号的批次明细
                EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this,
                        LotNoDetailEntity.class,
                        where -> where.eq("PartCode_", cdsTranB.getString("PartCode_"))
                                .eq("TBNo_", tbNo));
                // When lot details for this part and document already exist, for instance from
                // scanning, they are kept and no allocation runs.
                if (entityMany.isEmpty()){
                    DataSet data = SvrLotNo.searchSrcNo(this,cdsTranB.current());
                    double total = cdsTranB.getDouble("Num_");
                    // Source documents are consumed in the order searchSrcNo returns: needing 10
                    // with sources of 6 and 8 saves 6 from the first, leaves 4, then saves 4 from
                    // the second and stops.
                    while (data.fetch()){
                        if (data.getDouble("Num_") >= total){
                            // 如果当前这笔数量大于领料数量，则直接支付
                            bean.save(tbNo,lotNo,cdsTranH.getFastDate("TBDate_"),cdsTranB.getString("PartCode_"),total,cdsTranB.getString("CWCode_"),data.getString("TBNo_"));
                            break;
                        }else {
                            // 如果当前批次记录小于领料数量，则表示要全部领完并且进行下一批次的领料
                            bean.save(tbNo,lotNo,cdsTranH.getFastDate("TBDate_"),cdsTranB.getString("PartCode_"), data.getDouble("Num_"),cdsTranB.getString("CWCode_"),data.getString("TBNo_"));
                            // The remainder is rounded to four decimals so float residue does not
                            // leave a tiny unmet quantity; when sources run out, the loop simply
                            // ends.
                            total = Utils.roundTo(total - data.getDouble("Num_"),-4);
                        }
                    }
                }
                // 如果当前商品在集合里面 则进行合计，如果不存在则先添加
                if (items.containsKey(cdsTranB.getString("PartCode_"))){
                    items.put(cdsTranB.getString("PartCode_"), (items.get(cdsTranB.getString("PartCode_"))) + cdsTranB.getDouble("Num_"));
                }else {
                    items.put(cdsTranB.getString("PartCode_"),cdsTranB.getDouble("Num_"));
                }
            }
        }
        // 如果当前单据启用了批号检查是否已经领足了
        for (String partCode : items.keySet()){
            // 判断领料是否多了
            if (bean.checkLotNo(this,tbNo, partCode, items.get(partCode))){
               // 更新检查标识
                bean.updateNum_Status(tbNo,partCode,1);
            }
        }
        //执行批量更新
        um.execute();

        // TNum_ is the sum of the posted Num_ across all body lines.
        SumRecord sum = new SumRecord(cdsTranB);
        sum.addField("Num_");
        sum.run();
        // 更新当前单据情况
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("TNum_", sum.getDouble("Num_"));
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        // The department amount grows by this document's cost total; UpdateStatus0 subtracts the
        // stored TOriAmount_ again.
        UpdateAmount(cdsTranH.getString("DeptCode_"), fOriAmount);
        cdsTranH.post();
        // 生产领料单确认
        // 传送到ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(),"TranBA", ds);

        //是否需要重新计算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("生产领料单跨月生效库存回算" + tbNo);
            svr.exec();
        }

        String tempStr = String.format("%s 确认了草稿状态的生产领料单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Returns the department's subcontract flag and throws DataQueryException when the code does
     * not exist.
     */
    private boolean isDepute(String deptCode) throws DataQueryException {
        // 判断当前部门是否为代工部门
        DeptEntity dept = EntityOne.open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(()->new DataQueryException(String.format("部门代码%s不存在", deptCode)))
                .get();
        return dept.getDepute_();
    }

    /**
     * Appends tbNo to the report's Remark_, comma-separated: "BA1" becomes "BA1,BA2"; an empty
     * remark just becomes the number, and a missing report is skipped.
     */
    private void writeBackTBNoToOPRemark(String manageNo, String tbNo) {
        // 回写生产领料单号到工单备注字段，并以逗号分开
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ProDayH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), manageNo);
        ds.open();
        if (ds.eof()){
            return;
        }
        ds.edit();
        if (Utils.isEmpty(ds.getString("Remark_"))){
            ds.setValue("Remark_",tbNo);
        }else {
            ds.setValue("Remark_",ds.getString("Remark_")+","+tbNo);
        }
        ds.post();
    }

    /**
     * Reads the distinct order and order-line pairs from the stored body and lets process match
     * each pair's main material to a line in the in-memory body query.
     */
    private void writeBackProductCode(MysqlQuery cdsTranB, String tbNo) throws DataQueryException {
        // 回写商品编号
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select OrdNo_,OrdIt_ from %s", "TranC2B");
        ds.add("where CorpNo_='%s' and TBNo_='%s'",this.getCorpNo(),tbNo);
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();
        ds.first();
        while (ds.fetch()){
            process(cdsTranB, ds.getString("OrdNo_"), ds.getString("OrdIt_"));
        }
    }

    /**
     * 自动根据特定规则匹配母项
     *
     * @param cdsTranB 明细表
     * @param tbNo     订单编号
     * @param it       订序
     */
    private void process(MysqlQuery cdsTranB, String tbNo, String it) throws DataQueryException {
        // Lines without an order or with order line "0" are skipped; an order line missing from
        // OrdB throws.
        if ("".equals(tbNo) || "".equals(it) || "0".equals(it)) {
            return;
        }

        // 根据 OrdB 中 TBNo_ It_ 看看有没有匹配数据
        MysqlQuery cdsOrd = new MysqlQuery(this);
        cdsOrd.add("select PartCode_ from %s ", "OrdB");
        cdsOrd.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s' ", getCorpNo(), tbNo, it);
        cdsOrd.open();
        if (cdsOrd.eof()) {
            throw new DataQueryException(String.format("订单 %s，订序 %s，不存在！", tbNo, it));
        }
        String partCode = cdsOrd.getString("PartCode_");

        // 查询母件已生效 BOM 中的主料
        MysqlQuery cdsBOM = new MysqlQuery(this);
        // Takes the main-material rows of the product's effective BOM; only the first row is used
        // below.
        cdsBOM.add("select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_ from %s b ", "BOMB");
        cdsBOM.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_ ", "BOML1");
        cdsBOM.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 ", this.getCorpNo(), partCode);
        cdsBOM.add("and l1.MainMaterial_=1 ");
        cdsBOM.open();
        // 找到主料且明细中有对应订单行时，按用量反算生产数量
        if (!cdsBOM.eof() && cdsTranB.locate("PartCode_;OrdNo_;OrdIt_",
                new Object[]{cdsBOM.getString("PartCode_"), tbNo, it})) {
            double num = cdsTranB.getDouble("Num_");
            double assNum = cdsBOM.getDouble("AssNum_");
            double baseNum = cdsBOM.getDouble("BaseNum_");
            double loseRate = cdsBOM.getDouble("LoseRate_");

            double makeNum = 0;
            if (assNum != 0) {
                // Make quantity is worked back from the material issued: Num_ 210, BaseNum_ 1,
                // AssNum_ 2, LoseRate_ 0.05 gives 210 * 1 / 2 / 1.05 = 100; an AssNum_ of 0 leaves
                // 0.
                makeNum = (num * baseNum / assNum) / (1 + loseRate);
            }

            cdsTranB.edit();
            cdsTranB.setValue("ProductCode_", partCode);
            // MakeNum_ is rounded to a whole number before it is stored.
            cdsTranB.setValue("MakeNum_", Utils.roundTo(makeNum, 0));
            cdsTranB.post();
        }
    }

    /**
     * Voids a document that is not effective: it queues pick and plan reversals, returns
     * work-order process steps to assigned, marks the header -1, resets work plans once no live
     * document refers to them, and deletes the document's lot details.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        // Requires the recycle permission on stock.tran.ba.
        DataValidateException.stopRun("您没有生产领料单作废权限，不允许作废！", !ps.isRecycle());

        // AllowEof is true here, so a missing header does not throw from OpenTranDetail.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        // An effective document must be cancelled through UpdateStatus0 first, which is what
        // cancelTranBA does.
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        // 涉及的工单号
        Set<String> wkNos = new HashSet<>();
        // 工单号+ procCode 集合
        Set<String> procCodes = new HashSet<>();
        while (cdsTranB.fetch()) {
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            // Pick quantity is always reversed, while the plan quantity is reversed only for lines
            // without an order number.
            data.setPickNum(cdsTranB.getDouble("Num_") * -1);
            if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                data.setPlanNum(cdsTranB.getDouble("Num_") * -1);
            }
            if (!"".equals(cdsTranB.getString("WKNo_"))) {
                wkNos.add(cdsTranB.getString("WKNo_"));
            }
            //配工单号+ procCode 返回 保持状态一致
            if ((!"".equals(cdsTranB.getString("WKNo_")) && !"".equals(cdsTranB.getString("ProcCode_")))) {
                // Work plan and process codes are joined with a backtick and split back below, so
                // each pair is handled once.
                procCodes.add(cdsTranB.getString("WKNo_") + "`" + cdsTranB.getString("ProcCode_"));
            }
        }

        //启用工单二维码管理 且有工单工序信息 - 返回 -> 已派工
        boolean scanQrCode = EnableScanWPQRCode.isOn(this);
        // Process steps go back to assigned only when QR scanning is on.
        if (procCodes.size() > 0 && scanQrCode) {
            for (String item : procCodes) {
                String[] arr = item.split("`");
                EntityOne.open(this, WPProcDetailEntity.class,
                                new String[]{arr[0], arr[1]})
                        .update(obj -> obj.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工));
            }
        }
        // Stock books are written before the header becomes void.
        um.execute();

        cdsTranH.edit();
        // Header status -1 is posted before the work-plan query below, so that query no longer
        // finds this document.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        //反写派工信息
        if (wkNos.size() > 0) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select h.* from %s h", "TranC2H");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
            query.addWhere().eq("h.CorpNo_", this.getCorpNo()).
                    in("b.WKNo_", wkNos).gt("h.Status_", -1).build();
            query.add("group by h.tbno_");
            query.open();
            if (query.eof()) {
                BuildQuery f = new BuildQuery(this);
                f.byField("CorpNo_", this.getCorpNo());
                // Every collected work plan gets ToBA_ 0 in one pass.
                f.byRange("TBNo_", wkNos.toArray(new String[0]));
                f.add("select * from %s", "WorkPlan");
                MysqlQuery work = f.open();
                while (work.fetch()) {
                    work.edit();
                    work.setValue("ToBA_", 0);
                    work.post();
                }
            }

        }
        // Lot details of the voided document are removed through the BA lot bean.
        Application.getBean(this, LotNo_BA.class).delete(this, tbNo);
        String tempStr = String.format("%s 作废了草稿状态的生产领料单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 更新生产领料单据状态
     */
    public boolean update_status() throws ServiceException, DataException {
        // Dispatches on the requested Status_: -1 voids, 0 cancels and 1 confirms; any other value
        // throws. The transaction commits only when the chosen method returns true, and U9 sync
        // runs after the commit.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        boolean result;
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case -1:
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    // 修改生产领料单据
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    // 修改生产领料单据
                    result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    // The unknown status value is put into the message.
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            if (result) {
                tx.commit();
            }
        }

        // 同步生产领料单到U9系统
        if (result && !this.dataOut().head().getBoolean("WorkFlow_")) {
            Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
            if (pluginsOne.isPresent()) {
                // The status passed to U9 is the requested one, together with the body query as it
                // stands after the transition.
                pluginsOne.get().syncToU9BA(this, tbNo, status, cdsTranB);
            }
        }

        return true;
    }

    /**
     * 取生产领料单数据
     */
    public boolean getDetailData1() throws ServiceExecuteException {
        DataRow headIn = dataIn().head();
        String baNo = headIn.getString("TBNo_");
        // Corporation 194005 may print without a document; an empty number then returns an empty
        // result.
        if ("194005".equals(getCorpNo()) && "".equals(baNo)) {
            // 该帐套没有申领单,默认返回
            return true;
        }

        // TranC2H表头信息
        DataRow cdsTranH = this.dataOut().head();
        // TranC2B表明细信息
        DataSet cdsTranB = this.dataOut();
        // Report options supply the company name and the price visibility rule used below.
        ReportOptions app = new ReportOptions(this);

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
        cdsTmp.add("from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), baNo);
        cdsTmp.open();
        // Header fields are filled only when the document exists; the body query still runs either
        // way.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            // AppUser_ is replaced by the user's name rather than the code.
            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
            // 指定当前表头的公司代码
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("LineName", "");
        }

        double totalNum = 0;
        cdsTmp.clear();
        // Inner join on PartInfo, so a line with an unknown part is not printed.
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.AxleNum_,b.SingleWeight_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_,b.OrdNo_,b.OrdIt_,p.Brand_,");
        cdsTmp.add("b.SingleLength_,p.DefaultCW_ from %s b", "TranC2B");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' order by b.It_", this.getCorpNo(), baNo);
        cdsTmp.open();
        String ordNo = "";
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "SpareNum_", "Remark_", "CurStock_", "OrdNo_", "OrdIt_", "CWCode_", "OriUP_",
                    "OriAmount_", "Brand_", "AxleNum_", "SingleWeight_", "SingleLength_", "DefaultCW_");
            // Corporation 224023 takes each line's BRemark_ from its order line's remark, or ""
            // when that line is missing.
            if ("224023".equals(getCorpNo()) && !Utils.isEmpty(cdsTmp.getString("OrdNo_"))) {
                MysqlQuery query9 = new MysqlQuery(this);
                query9.add("select Remark_");
                query9.add("from %s where CorpNo_='%s'", "OrdB", getCorpNo());
                query9.add("and TBNo_='%s' and It_='%s'", cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"));
                query9.open();
                cdsTranB.setValue("BRemark_", !query9.eof() ? query9.getString("Remark_") : "");
            }
            // ManageNo_ is cleared first so lines without an order print an empty value;
            // setODManageNo fills it for lines that have one.
            cdsTranB.setValue("ManageNo_", "");
            setODManageNo(cdsTranB, cdsTranB.getString("OrdNo_"));

            // When the user may not see purchase prices, both unit price and amount print as 0.
            if (app.getShowInUP() == TUserUPControl.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            // {04} lines print Num_ 0, but their stored quantity is still added to TNum.
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            totalNum += cdsTmp.getDouble("Num_");

            // Remembers the first non-empty order number, later used to add the customer name to
            // the header remark.
            if ("".equals(ordNo)) {
                ordNo = cdsTmp.getString("OrdNo_");
            }

            // 领料单需要显示母项物料的需用数量
            if ("214007".equals(getCorpNo())) {
                setBomAssNum(cdsTranB, cdsTranB.getString("PartCode_"), cdsTranB.getString("OrdNo_"),
                        cdsTranB.getInt("OrdIt_"));
            }

            //仓位与备注相同
            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo())) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("CWCode_"));
            }

            // Corporation 194005 adds make-list and order figures for lines with an order.
            if ("194005".equals(getCorpNo()) && !Utils.isEmpty(cdsTranB.getString("OrdNo_"))) {
                setMakeListBInfo(cdsTranB, cdsTranB.getString("OrdNo_"), cdsTranB.getString("OrdIt_"), cdsTranB.getString("PartCode_"));
            }

            // RemainStock is the stored CurStock_ minus the printed quantity, so a {04} line keeps
            // its whole stock.
            cdsTranB.setValue("RemainStock", cdsTmp.getDouble("CurStock_") - cdsTranB.getDouble("Num_"));
            cdsTranB.post();
        }
        cdsTranH.setValue("TNum", totalNum);

        // When a line has an order, the order's customer short name is appended to the header
        // remark with a semicolon: "urgent" becomes "urgent;abc", and an empty remark becomes just
        // "abc".
        if (!"".equals(ordNo)) {
            MysqlQuery cdsTranOD = new MysqlQuery(this);
            cdsTranOD.add("select * from %s", "OrdH");
            cdsTranOD.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), ordNo);
            cdsTranOD.open();
            if (!cdsTranOD.eof()) {
                //写入单头备注
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String remark = cdsTranH.getString("Remark_");
                if ("".equals(remark)) {
                    remark = cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranOD.getString("CusCode_"));
                } else {
                    remark = remark + ";" + cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranOD.getString("CusCode_"));
                }
                cdsTranH.setValue("Remark_", remark);
            }
        }
        return true;
    }

    /**
     * Sets ManageNo_ and ProductDesc on the current line and in the header from the order's first
     * header and line; the header copy is overwritten by each later line that has an order, so the
     * last one wins.
     */
    private void setODManageNo(DataSet dataOut, String ordNo) {
        if (Utils.isEmpty(ordNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        // Only one row is read; for a multi-line order, ProductDesc comes from whichever order
        // line is returned first.
        ds.setMaximum(1);
        ds.add("select h.ManageNo_,b.Desc_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), ordNo);
        ds.openReadonly();
        if (!ds.eof()) {
            // 产品代号1/2
            dataOut.setValue("ManageNo_", ds.getString("ManageNo_"));
            dataOut.setValue("ProductDesc", ds.getString("Desc_"));
            // 领料单头：产品代号1/2
            dataOut.head().setValue("ODManageNo", ds.getString("ManageNo_"));
            dataOut.head().setValue("ProductDesc", ds.getString("Desc_"));
        }
    }

    /*
     * 设置母项需用数量（已经计算出损耗的用量），订单订序，显示到领料单备用字段中
     */
    private void setBomAssNum(DataSet dataOut, String partCode, String ordNo, int ordIt) {
        // Finds the BOM row where this material belongs to the product of the given order line,
        // together with that line's quantity.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,ob.Num_ from %s l1", "BOML1");
        ds.add("inner join %s b on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOMB");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.PartCode_=ob.PartCode_", "OrdB");
        ds.add("where l1.CorpNo_='%s' and l1.PartCode_='%s'", this.getCorpNo(), partCode);
        ds.add("and ob.TBNo_='%s' and ob.It_=%s", ordNo, ordIt);
        ds.open();
        if (!ds.eof()) {
            // SpareNum_ gets the parent's requirement including loss: order Num_ 100, AssNum_ 2,
            // BaseNum_ 1, LoseRate_ 0.05 and FixedLoss_ 3 give 213, rounded to four decimals.
            dataOut.setValue("SpareNum_", Utils.roundTo(
                    ds.getDouble("Num_") * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"), -4));
            // LineCode_ holds the order line's quantity, both on the line and in the header.
            dataOut.head().setValue("LineCode_", ds.getDouble("Num_"));
            dataOut.setValue("LineCode_", ds.getDouble("Num_"));
            dataOut.setValue("AssNum_", ds.getDouble("AssNum_"));

        } else {
            // Without a match SpareNum_ and the header LineCode_ become 0, while the line's own
            // LineCode_ and AssNum_ are not set.
            dataOut.setValue("SpareNum_", 0);
            dataOut.head().setValue("LineCode_", 0);
        }
    }

    /**
     * Prints the document with lines grouped by part and warehouse, dropping groups that sum to
     * zero, and adds live stock and a quantity-with-unit text for each group.
     */
    public boolean getDetailSumData1() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String BANo = headIn.getString("TBNo_");
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
        cdsTmp.add("from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "TranC2H", getCorpNo(), BANo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
        }
        double TotalNum = 0;
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,");
        // Unit price comes from the part's InUP_, not from the line, and the amount is recomputed
        // from it below.
        cdsTmp.add("b.Unit_,b.Remark_,b.CWCode_,sum(b.Num_) as Num_,p.InUP_");
        cdsTmp.add("from %s b", "TranC2B");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", getCorpNo(), BANo);
        cdsTmp.add("group by b.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_");
        // Groups whose quantities cancel out to zero are left off the print.
        cdsTmp.add("having sum(b.Num_)<>0");
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        cdsTmp.first();
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "CWCode_", "Remark_", "InUP_"});
            // It is a fresh 1-based sequence for the grouped rows, while It_ keeps a stored line
            // number.
            cdsTranB.setValue("It", cdsTranB.recNo());
            cdsTranB.setValue("WHCode", cdsTranH.getString("WHCode_"));
            // With hidden prices InUP_ becomes 0, so the amount computed two steps later is 0 as
            // well.
            if (app.getShowInUP() == TUserUPControl.upHide) {
                cdsTranB.setValue("InUP_", 0).setValue("OriAmount_", 0);
            }

            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            // Amount is the printed quantity times InUP_: Num_ 4 and InUP_ 2.5 give 10, and a {04}
            // group gives 0.
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("InUP_")); //原币金额
            if("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()) || "224026".equals(this.getCorpNo())) {// 指定帐套截取料号后段显示
                // These three corporations print the part code from character position 7 onward.
                cdsTranB.setValue("PartCode",Utils.copy(cdsTranB.getString("PartCode_"), 7, cdsTranB.getString("PartCode_").length()));
            }
            // CurStock_ is the live stock of that part in the group's warehouse, not the value
            // stored on the line.
            cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_")));
            TotalNum += cdsTmp.getDouble("Num_");
            cdsTranB.setValue("NumAndUnit_", String.format("%s %s", cdsTranB.getDouble("Num_"), cdsTranB.getString("Unit_")));
            cdsTranB.post();
            cdsTmp.next();
        }
        cdsTranH.setValue("TNum", TotalNum);
        return true;
    }

    /**
     * Prints another document type whose tables are named by the Table_ input plus H and B, joined
     * to the customer and part data, with each line's total stock.
     */
    public boolean getDetailData2() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        TVirtualProduct vp = new TVirtualProduct();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        String BCNo = headIn.getString("TBNo_");
        String FTableFlag = headIn.getString("Table_");

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,c.Contact_,c.Address_,c.Mobile_,c.Tel1_");
        // quoteTableName wraps the name in backticks and doubles any backtick inside, so Table_
        // "X" reads from `XH`.
        cdsTmp.add("from %s h", quoteTableName(FTableFlag + "H"));
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), BCNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsTmp.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
            // Prints Tel1_ when present and falls back to the mobile number otherwise.
            if (!"".equals(cdsTmp.getString("Tel1_")))
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel1_"));
            else
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Mobile_"));

            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));

            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.SpareNum_,pi.UPControl_,");
        cdsTmp.add("pi.Brand_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,B.CWCode_ as WHCode_");
        cdsTmp.add("from %s b", quoteTableName(FTableFlag + "B"));
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' ", getCorpNo(), BCNo);
        // Lines are sorted by the part's default warehouse, brand, classes and code for picking.
        cdsTmp.add("order by pi.CWCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_");
        cdsTmp.open();

        cdsTranB.appendDataSet(cdsTmp);
        while (cdsTranB.fetch()) {
            // Stock_ is the part's total stock across warehouses.
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
        }
        //132009；若为虚拟商品，则排除此商品
        if (this.getCorpNo().equals("132009")) {
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (vp.IsVirtual(cdsTranB.getString("PartCode_"))) {
                    cdsTranB.delete();
                } else {
                    cdsTranB.next();
                }
            }
            cdsTranB.first();
        }
        return true;
    }

    /**
     * Lists parts sharing the given part's ModelCode_ as substitutes, excluding the part itself
     * and parts with Used_ of 2 or more; an empty model code is refused.
     */
    public boolean getPartCodeReplace() throws DataValidateException, PartNotFindException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String PartCode = headIn.getString("PartCode_");
        String Model = getPartCodeToModel(PartCode);
        DataValidateException.stopRun(String.format("商品 %s 没有替用商品！", PartCode), "".equals(Model));

        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        f.byField("pi.ModelCode_", Model);
        f.byParam(String.format("pi.Code_<>'%s'", Utils.safeString(PartCode)));

        // With user authorisation enabled, only parts whose ObjType_ starts with an ObjCode_
        // granted to the user are listed.
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));

        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_");
        f.add(",pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.ListUP_ as OriUP_,pi.SupCode_,");
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_");

        // With a warehouse in the input, stock is this month's StockNum for that warehouse and is
        // left-joined, so a part without a row still appears; otherwise PartStock is inner-joined
        // and parts without a row disappear.
        if (headIn.hasValue("CWCode_"))
            f.add(",wh.Stock_");
        else
            f.add(",ps.Stock_");

        f.add("from %s pi", "PartInfo");

        if (headIn.hasValue("CWCode_"))
            f.add("left join %s wh on wh.CorpNo_=N'%s' and wh.YM_=N'%s' and wh.PartCode_=pi.Code_ and wh.CWCode_=N'%s'",
                    "StockNum", getCorpNo(), new Datetime().getYearMonth(), headIn.getString("CWCode_"));
        else
            f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_ ", "PartStock");

        // Sorting converts to gbk so Chinese brand and class names sort by their gbk encoding.
        f.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),"
                + "convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            this.dataOut().append();
            this.dataOut().setValue("Brand_", cdsTmp.getString("Brand_"));
            this.dataOut().setValue("Class1_", cdsTmp.getString("Class1_"));
            this.dataOut().setValue("Class2_", cdsTmp.getString("Class2_"));
            this.dataOut().setValue("Class3_", cdsTmp.getString("Class3_"));
            this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            this.dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            // GoodUP_ and OriUP_ both take the list price and Discount_ starts at 1.
            this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            this.dataOut().setValue("Discount_", 1);
            this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            this.dataOut().setValue("Stock_", cdsTmp.getDouble("Stock_"));
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Returns the part's model code, or "" when the part is not found.
     */
    public String getPartCodeToModel(String partCode) throws PartNotFindException {
        String value = "";
        var item = EntityQuery.findOne(this,PartinfoEntity.class,partCode).orElse(null);
        if (item != null)
            value = item.getModelCode_();
        return value;
    }

    /**
     * 自动插入BOM所指定的材料列表
     */
    public boolean searchPartBOMDetail() throws DataValidateException, ServiceExecuteException, DataQueryException {
        // Expands the BOM for a work plan's order line into proposed requisition lines, enriched
        // with make-list quantities, the order customer and process names.
        DataRow headIn = this.dataIn().head();

        String workNo = headIn.getString("WKNo_");
        // WKNo_ is required, and an unknown work plan stops the call as well.
        DataValidateException.stopRun("派工单号为空，无法获取BOM材料明细！", "".equals(workNo));

        //1.1 通过派工单查出派工单信息
        MysqlQuery dsPlan = new MysqlQuery(this);
        dsPlan.add("select * from %s", "WorkPlan");
        dsPlan.add("where CorpNo_='%s' ", getCorpNo());
        dsPlan.add("and TBNo_='%s'", workNo);
        dsPlan.open();
        DataValidateException.stopRun("没有找到派工单号：" + workNo, dsPlan.eof());
        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");
        // The work plan's own quantity, not the order quantity, is the make quantity for the BOM
        // expansion.
        double workNum = dsPlan.getDouble("Num_");//生产数量

        //1.2 通过订单推算是否有用料表
        MysqlQuery dsMake = new MysqlQuery(this);
        dsMake.add("select * from %s ", "MakeListB");
        dsMake.add("where CorpNo_='%s' and OrdNo_='%s' ", getCorpNo(), ordNo);
        // All make-list rows of the order are loaded once and searched by part below.
        dsMake.open();

        //1.3 通过派工单信息查出订单信息
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        // Only an effective order header counts; exactly one matching order line is required.
        f.byField("h.Final_", 1);
        f.byField("b.TBNo_", ordNo);
        f.byField("b.It_", ordIt);
        f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        MysqlQuery dsOrdB = f.open();//查出上面两个表中有数据的来

        if (dsOrdB.eof()) {
            throw new DataQueryException(String.format("没有找到指定的订单号: %s-%s", ordNo, ordIt));
        }
        if (dsOrdB.size() > 1) {
            throw new DataValidateException(String.format("订单%s序号%s重复！", ordNo, ordIt));
        }
        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");

        // 2. 导出某个产品的BOM
        headIn.setValue("product", dsOrdB.getString("PartCode_"));
        headIn.setValue("makeNum", workNum);
        Optional<String> supCode = ObvoroCommon.checkDBSupCode(this, ordNo, dsOrdB.getString("PartCode_"));
        // A supplier code from checkDBSupCode replaces the order customer for the BOM call only;
        // output lines still get the order customer below.
        String cusCode = supCode.isEmpty() ? dsOrdB.getString("CusCode_") : supCode.get();
        headIn.setValue("cusCode",  cusCode); // 获取送货订单的供应商信息

        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this, headIn).getDataOutElseThrow();
        // An empty BOM result is an error when a Class1_ filter was given; otherwise only
        // corporation 184022 falls back to the order's make list, and fails too when that is
        // empty.
        if (dsDetail.size() == 0 && headIn.hasValue("Class1_")) {
            throw new DataValidateException(String.format("此产品【%s】BOM表不存在该类别材料！", descSpec));
        } else if (dsDetail.size() == 0 && !"184022".equals(this.getCorpNo())) {
            throw new DataValidateException(String.format("此产品【%s】BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！", descSpec));
        } else if (dsDetail.size() == 0 && "184022".equals(this.getCorpNo())) {
            dsDetail = this.getMakelistB(ordNo);
            if (dsDetail.size() == 0)
                throw new DataValidateException(String.format("单号 %s 产品 【%s】 不存在订单用料表，不允许自动生成领料单草稿单！", ordNo, descSpec));
        }

        // Lines whose part is on the make list gain TakeNum_, NeedNum_ and DiffNum = need minus
        // taken: need 50 and taken 20 give 30.
        if (!dsMake.eof()) {
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_"))) {
                    dsDetail.setValue("TakeNum_", dsMake.getDouble("TakeNum_"));
                    dsDetail.setValue("NeedNum_", dsMake.getDouble("NeedNum_"));
                    dsDetail.setValue("DiffNum", dsMake.getDouble("NeedNum_") - dsMake.getDouble("TakeNum_"));
                }
            }
        }

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dsDetail.first();
        while (dsDetail.fetch()) {
            dsDetail.setValue("CusCode_", dsOrdB.getString("CusCode_"));
            dsDetail.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_")));
            // TBNo_ on every proposed line is the order number.
            dsDetail.setValue("TBNo_", ordNo);
            if (!"".equals(dsDetail.getString("ProcCode_"))) {
                // getProcName throws when a line's process code is unknown, which aborts the whole
                // call.
                dsDetail.setValue("ProcName", getProcName(dsDetail.getString("ProcCode_")));
            }
        }
        this.dataOut().appendDataSet(dsDetail);
        return true;
    }

    /**
     * Doubling backticks keeps the name one quoted identifier: a`b becomes `a``b`.
     */
    private static String quoteTableName(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    // 若没有 bom 则读取 订单用料表 makelistB
    private DataSet getMakelistB(String ordNo) {
        // Builds lines from the order's make list with Num_ set to the needed quantity and OriUP_
        // to the part's purchase price; a make-list row with an unknown part is skipped by the
        // inner join.
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ml.*,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_ from %s ml", "MakeListB");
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
        }
        return dataSet;
    }

    public boolean batchMake() throws DataValidateException, WorkingException {
        // Creates work plans for each input order and then, unless BAOrderPicking is on,
        // requisitions for all the new work plans, all in one transaction; a child service whose
        // state is not 1 throws with its own message, which ends the transaction without commit.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            String cwCode = dataIn.head().getString("CWCode_");
            //创建领料单In
            DataSet baDataIn = new DataSet();
            // The warehouse goes into the requisition input only when given; its presence also
            // picks which batch-append service is used below.
            if (!"".equals(cwCode))
                baDataIn.head().setValue("CWCode_", cwCode);
            baDataIn.head().setValue("ProcCode_", dataIn.head().getString("ProcCode_"));
            baDataIn.head().setValue("ProcName_", dataIn.head().getString("ProcName_"));
            //派工服务类
            WorkPlan_batchAppend wp = new WorkPlan_batchAppend(this);
            while (dataIn.fetch()) {
                DataSet wpDataIn = new DataSet();
                //创建派工单in
                wpDataIn.head().setValue("OrdNo_", dataIn.getString("OrdNo_"));
                // Department and date come from the input header and are the same for every order.
                wpDataIn.head().setValue("DeptCode_", dataIn.head().getString("DeptCode_"));
                wpDataIn.head().setValue("TBDate_", dataIn.head().getString("TBDate_"));
                //创建派工单
                DataSet wpDataOut = wp.execute(wpDataIn);
                DataValidateException.stopRun(wpDataOut.message(), wpDataOut.state() != 1);
                wpDataOut.first();
                // Each work plan created for the order becomes one input row for requisition
                // creation.
                while (wpDataOut.fetch()) {
                    //领料单in
                    baDataIn.append().setValue("WKNo_", wpDataOut.getString("WKNo_"));
                }
            }
            //未启用 BAOrderPicking 时才生成领料单
            boolean isBAop = BAOrderPicking.isOn(this);
            if (!isBAop) {
                //仓位不为空领料单服务类
                TAppTranBA_batchAppend batchAppend = new TAppTranBA_batchAppend();
                batchAppend.setSession(this.getSession());
                //仓位为空领料单服务类
                TAppTranBA_batchAppendNoCWCode batchAppendNoCWCode = new TAppTranBA_batchAppendNoCWCode();
                batchAppendNoCWCode.setSession(this.getSession());
                // A non-empty warehouse selects TAppTranBA_batchAppend, an empty one
                // TAppTranBA_batchAppendNoCWCode.
                DataSet baDataOut = !"".equals(cwCode) ? batchAppend.execute(this, baDataIn) : batchAppendNoCWCode.execute(this, baDataIn);
                DataValidateException.stopRun(baDataOut.message(), baDataOut.state() != 1);
            }
            tx.commit();
            return true;
        }
    }

    /**
     * 194005 仅创建派工单
     */
    public boolean batchMake_194005() throws DataValidateException, WorkingException {
        // Same loop as batchMake, but only work plans are created; nothing is made for
        // requisitions.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            //派工服务类
            WorkPlan_batchAppend wp = new WorkPlan_batchAppend(this);
            while (dataIn.fetch()) {
                DataSet wpDataIn = new DataSet();
                //创建派工单in
                wpDataIn.head().setValue("OrdNo_", dataIn.getString("OrdNo_"));
                wpDataIn.head().setValue("DeptCode_", dataIn.head().getString("DeptCode_"));
                wpDataIn.head().setValue("TBDate_", dataIn.head().getString("TBDate_"));
                //创建派工单
                DataSet wpDataOut = wp.execute(wpDataIn);
                DataValidateException.stopRun(wpDataOut.message(), wpDataOut.state() != 1);
            }
            tx.commit();
            return true;
        }
    }

    //领料单合并打印接口
    public boolean getMergePrintData() throws
            DataValidateException, ServiceExecuteException {
        // Prints several requisitions as one, with lines summed by part over a comma-separated
        // list of document numbers; corporation 224023 gets extra order, work-plan and
        // recent-draft columns.
        DataRow headIn = this.dataIn().head();
        //领料单号
        String tbNos = headIn.getString("TBNo_");
        // The list must not be empty; each entry is used as given.
        DataValidateException.stopRun("合并打印单号不允许为空！", "".equals(tbNos));
        List<Object> tbNo = new ArrayList<>();
        String[] items = tbNos.split(",");
        Collections.addAll(tbNo, items);
        BuildQuery builder = new BuildQuery(this);
        builder.byField("b.CorpNo_", this.getCorpNo());
        builder.byField("h.TB_", TBType.BA.name());
        builder.byRange("b.TBNo_", tbNo.toArray(new String[]{}));
        builder.add("select h.DeptCode_,h.ManageNo_,b.Desc_,b.Spec_,b.PartCode_,");
        //224023 需要带出订单、派工单等字段
        if ("224023".equals(this.getCorpNo())) {
            // For 224023 the first listed document's warehouse decides the grouping: the fiber
            // warehouse 纤维仓 also groups by order number, so each order keeps its own line.
            MysqlQuery whQuery = new MysqlQuery(this);
            whQuery.add("select WHCode_ from %s", "TranC2H");
            whQuery.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", items[0]).build();
            whQuery.openReadonly();
            boolean isFiber = "纤维仓".equals(whQuery.getString("WHCode_"));
            //纤维仓按订单合并
            builder.setOrderText(String.format("group by %sb.PartCode_ order by pi.Class1_,b.PartCode_", isFiber ? "b.OrdNo_," : ""));
            builder.add("b.CurStock_,b.Rate1_,b.OrdNo_,b.OrdIt_,b.WKNo_,h.WHCode_,b.AxleNum_,");
            builder.add("sum(b.SingleWeight_) as SingleWeight_,sum(b.SingleLength_) as SingleLength_,");
        } else {
            builder.setOrderText("group by b.PartCode_");
        }
        // Quantities are summed per group; the other columns come from a row of the group.
        builder.add("h.UpdateUser_,pi.CWCode_,b.Unit_,sum(b.Num_) as Num_,pi.DefaultCW_ from %s b ", "TranC2B");
        builder.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranC2H");
        builder.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTmp = builder.open();
        //部门
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        ReportOptions app = new ReportOptions(this);
        // The header remark holds the original number list, later replaced for corporation 184009.
        this.dataOut().head().setValue("Remark_", tbNos);
        this.dataOut().head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
        this.dataOut().head().setValue("CorpName_", app.getCorpName());
        // Department name and code come from the first result row, so a mixed-department merge
        // shows only one department.
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
        this.dataOut().head().setValue("DeptName_", deptName);
        this.dataOut().head().setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
        Set<String> manageNos = new HashSet<>();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            manageNos.add(cdsTmp.getString("ManageNo_"));
            this.dataOut().append();
            this.dataOut().setValue("It_", cdsTmp.recNo());
            // Every printed line carries the first number of the list as TBNo_.
            this.dataOut().setValue("TBNo_", tbNos.split(",")[0]);
            this.dataOut().setValue("UpdateName_", UserList.getName(cdsTmp.getString("UpdateUser_")));
            // copyRecord brings in all query columns, and Stock_ is then the part's total stock
            // across warehouses.
            this.dataOut().copyRecord(cdsTmp.current());
            this.dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTmp.getString("PartCode_")));
            if ("224023".equals(this.getCorpNo())) {
                //224023 补充近三日未领数量和生产单信息
                appendPrintDataBy224023(cdsTmp);
                // WKNum_ starts at 0 and is filled per order after the loop.
                this.dataOut().setValue("WKNum_", 0);
            }
        }
        //224023 按订单汇总派工数量并补充生产单信息
        if ("224023".equals(this.getCorpNo())) {
            // Work-plan quantities are summed per order over all listed documents and matched to
            // printed lines by order number.
            MysqlQuery wkQuery = new MysqlQuery(this);
            wkQuery.add("select b.OrdNo_,sum(w.Num_) as Num_ from %s b", "TranC2B");
            wkQuery.add("inner join %s w on b.CorpNo_=w.CorpNo_ and w.TBNo_=b.WKNo_", "WorkPlan");
            wkQuery.addWhere().eq("b.CorpNo_", getCorpNo()).in("b.TBNo_", tbNo).build();
            wkQuery.add("group by b.OrdNo_");
            wkQuery.openReadonly();
            this.dataOut().first();
            while (this.dataOut().fetch()) {
                if (wkQuery.locate("OrdNo_", this.dataOut().getString("OrdNo_"))) {
                    this.dataOut().setValue("WKNum_", wkQuery.getDouble("Num_"));
                }
                // Lines without an order keep only WKNum_; the make-list figures are skipped.
                if (Utils.isEmpty(this.dataOut().getString("OrdNo_"))) {
                    continue;
                }
                this.setMakeListBInfo(this.dataOut(), this.dataOut().getString("OrdNo_"), this.dataOut().getString("OrdIt_"), this.dataOut().getString("PartCode_"));
            }
        }
        //184009 将各单的管理编号拼接到备注
        if ("184009".equals(getCorpNo())) {
            // The set's text form is stripped of its brackets: {M1, M2} becomes "M1, M2", and the
            // order of entries is not fixed.
            this.dataOut().head().setValue("Remark_", manageNos.toString().replace("[", "").replace("]", ""));
        }
        return true;
    }

    /**
     * Adds NoTakeNum_, the draft quantity of the same part, department and warehouse in documents
     * dated after three days ago, and for lines with an order the make-list figures and the
     * order's manage number.
     */
    private void appendPrintDataBy224023(MysqlQuery cdsTmp) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select sum(b.Num_) as NoTakeNum_ from %s h", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", getCorpNo())
                .eq("b.PartCode_", cdsTmp.getString("PartCode_"))
                .gt("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -3))
                .eq("h.DeptCode_", cdsTmp.getString("DeptCode_"))
                .eq("h.WHCode_", cdsTmp.getString("WHCode_"))
                .eq("h.Status_", 0).build();
        query.openReadonly();
        this.dataOut().setValue("NoTakeNum_", query.eof() ? 0 : query.getDouble("NoTakeNum_"));
        if (cdsTmp.current().hasValue("OrdNo_")) {
            //补充生产单明细信息
            setMakeListBInfo(this.dataOut(), cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"), cdsTmp.getString("PartCode_"));
            //获取ManageNo_
            query.clear();
            query.add("select ManageNo_ from %s", "OrdH");
            query.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", cdsTmp.getString("OrdNo_")).build();
            query.openReadonly();
            this.dataOut().setValue("OrdManageNo_", query.eof() ? "" : query.getString("ManageNo_"));
        }
    }

    /**
     * Loads a document with each line's part classes for sorting; a missing header does not throw
     * because AllowEof is true.
     */
    public boolean getSortData() throws DataQueryException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String ATBNo = headIn.getString("TBNo_");
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);
        this.dataOut().head().copyValues(cdsTranH.current());
        this.dataOut().appendDataSet(cdsTranB);
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            String partCode = this.dataOut().getString("PartCode_");
            this.setPartClass(this.dataOut(), partCode);
        }
        return true;
    }

    /**
     * Changes one work plan's start date after checking the append permission on make.plan.manage;
     * an unknown work plan throws.
     */
    public boolean updateWKDate() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String wkNo = headIn.getString("WKNo_");
        DataValidateException.stopRun("派工单号不允许为空！", "".equals(wkNo));

        String tbDate = headIn.getString("TBDate_");
        DataValidateException.stopRun("上线日期不允许为空！", "".equals(tbDate));

        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun("您没有派工计划新增权限，不允许修改上线日期！", !ps.isAppend());

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "WorkPlan");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", wkNo).build();
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException("派工单号不存在！" + wkNo);
        } else {
            ds.edit();
            ds.setValue("TBDate_", tbDate);
            ds.post();
            return true;
        }
    }

    //批量修改派工单上线日期
    public boolean batchUpdateWKDate() throws DataValidateException {
        // Sets the same start date on every listed work plan; numbers that match no work plan are
        // ignored.
        DataRow headIn = this.dataIn().head();
        String tbDate = headIn.getString("TBDate_");
        DataValidateException.stopRun("上线日期不允许为空！", "".equals(tbDate));
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("派工单号不允许为空！", dataIn.eof());
        List<String> wkNos = new ArrayList<>();
        while (dataIn.fetch()) {
            wkNos.add(dataIn.getString("WKNo_"));
        }
        //获取派工单数据
        BuildQuery builder = new BuildQuery(this);
        builder.byField("CorpNo_", this.getCorpNo());
        builder.byRange("TBNo_", wkNos.toArray(new String[]{}));
        builder.add("select * from %s", "WorkPlan");
        MysqlQuery ds = builder.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("TBDate_", tbDate);
            ds.post();
        }
        return true;
    }

    /**
     * Moves the listed work plans to another department in one transaction, refusing any plan that
     * already has a requisition and repricing each plan with getLastOriUP.
     */
    public boolean updateWorkDept() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("派工部门不允许为空！", "".equals(deptCode));
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("派工单号不允许为空！", dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            //获取派工单数据
            List<String> wkNos = new ArrayList<>();
            while (dataIn.fetch()) {
                wkNos.add(dataIn.getString("WKNo_"));
            }
            BuildQuery builder = new BuildQuery(this);
            builder.byField("CorpNo_", this.getCorpNo());
            builder.byRange("TBNo_", wkNos.toArray(new String[]{}));
            builder.add("select * from %s", "WorkPlan");
            MysqlQuery ds = builder.open();
            while (ds.fetch()) {
                // A non-zero ToBA_ means a requisition exists, and the exception ends the
                // transaction without commit.
                if (ds.getInt("ToBA_") != 0) {
                    throw new DataValidateException(String.format("派工单 %s 已生成领料单，不允许变更部门！", ds.getString("TBNo_")));
                }
                ds.edit();
                ds.setValue("DeptCode_", deptCode);
                // The current price is the fallback when no earlier price is found.
                ds.setValue("OriUP_", getLastOriUP(cdsTmp, ds.getString("OrdNo_"), ds.getInt("OrdIt_"), deptCode, ds.getDouble("OriUP_")));
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 根据订单信息获取上一个单价
     */
    private double getLastOriUP(MysqlQuery ds, String ordNo, int ordIt, String deptCode, double def) throws DataQueryException {
        //获取某笔订单数据
        ds.clear();
        // The caller's query is reused, so it is cleared before each use.
        ds.add("select PartCode_ from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ordNo).eq("It_", ordIt).build();
        ds.open();
        if (ds.eof()) {
            // An order line that does not exist throws DataQueryException.
            throw new DataQueryException(String.format("订单 %s-%s 不存在！", ordNo, ordIt));
        }
        String partCode = ds.getString("PartCode_");
        //获取同一产品其他已完成订单在该部门最近一次的派工单价
        ds.clear();
        ds.setMaximum(1);
        ds.add("select w.OriUP_ from %s w", "WorkPlan");
        ds.add("inner join %s o on w.CorpNo_=o.CorpNo_ and w.OrdNo_=o.TBNo_ and w.OrdIt_=o.It_", "OrdB");
        ds.addWhere()
                .eq("w.CorpNo_", this.getCorpNo())
                .eq("o.PartCode_", partCode)
                .neq("o.TBNo_", ordNo)
                .eq("o.Final_", 1)
                .eq("w.DeptCode_", deptCode)
                .lte("w.TBDate_", new Datetime().getDate())
                .build();
        ds.add("order by w.TBDate_ desc");
        ds.open();
        if (ds.eof() || ds.getDouble("OriUP_") == 0) {
            return def;
        }
        return ds.getDouble("OriUP_");
    }

    /**
     * Prints one requisition with its header names, all body columns and the order line
     * description of the body query's current record.
     */
    public boolean getBAData() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranC2H");
        dsH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        DataValidateException.stopRun("领料单号不存在！", dsH.eof());

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        ReportOptions app = new ReportOptions(this);
        this.dataOut().head().setValue("TBNo_", tbNo);
        this.dataOut().head().setValue("TBDate_", dsH.getFastDate("TBDate_"));

        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        this.dataOut().head().setValue("DeptName_", deptName);
        this.dataOut().head().setValue("CorpName_", app.getCorpName());
        this.dataOut().head().setValue("PrintUser_", UserList.getName(this.getUserCode()));

        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppUser_", UserList.getName(appUser));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "TranC2B");
        dsB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
        this.dataOut().appendDataSet(dsB);
        // setProductInfo throws when that order line is not found, so a line without a valid order
        // ends the call.
        this.setProductInfo(this.dataOut(), dsB.getString("OrdNo_"), dsB.getString("OrdIt_"));
        return true;
    }

    //未领完成明细
    public boolean searchTakeDetail() throws DataValidateException {
        // Lists the order's make list with the outstanding quantity, plus the quantity already on
        // this requisition for each part.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("领料单号不允许为空！", "".equals(tbNo));

        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun("订单单号不允许为空！", "".equals(ordNo));

        MysqlQuery dsMake = new MysqlQuery(this);
        dsMake.add("select mb.*,p.Desc_,p.Spec_,p.Unit_ from %s mb", "MakeListB");
        dsMake.add("inner join %s p on mb.CorpNo_=p.CorpNo_ and mb.PartCode_=p.Code_", "PartInfo");
        dsMake.addWhere().eq("mb.CorpNo_", this.getCorpNo()).eq("mb.OrdNo_", ordNo).build();
        dsMake.open();
        this.dataOut().appendDataSet(dsMake);

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "TranC2B");
        dsB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("OrdNo_", ordNo).build();
        dsB.open();
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            // DiffNum = needed minus taken: need 40 and taken 25 give 15.
            this.dataOut().setValue("DiffNum", this.dataOut().getDouble("NeedNum_") - this.dataOut().getDouble("TakeNum_"));
            // Only the first requisition line for a part is used, even if the document holds
            // several.
            if (dsB.locate("PartCode_", this.dataOut().getString("PartCode_"))) {
                this.dataOut().setValue("Num_", dsB.getDouble("Num_"));
            }
        }
        return true;
    }

    /**
     * Searches effective orders flagged for manufacturing, with optional filters, and adds the
     * customer short name and a short product summary for each.
     */
    public boolean searchOD() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        f.byField("h.ToMK_", 1);
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        // The presence of MKFinish_ alone adds a filter on lines that are not finished, whatever
        // value was passed.
        if (headIn.hasValue("MKFinish_"))
            f.byField("b.MKFinish_", 0);

        if (headIn.hasValue("Class1_"))
            f.byField("c.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("c.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("c.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // distinct keeps each order header once, even when several lines match the filters.
        f.add("select distinct h.* from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=b.PartCode_", "PartInfo");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut().first();
        while (dataOut().fetch()) {
            dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));

            //订单产品
            dataOut().setValue("Products", this.getProducts(dataOut().getString("TBNo_")));
        }
        return true;
    }

    //根据销售单直接追加产品
    public boolean appendByOD() throws DataValidateException {
        // Adds the unissued BOM requirements of an order to an existing requisition, optionally
        // limited to a process and to parts listed in the input, and updates the header remark and
        // manage number.
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("领料单号不允许为空！", "".equals(tbNo));

        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun("订单号不允许为空！", "".equals(ordNo));
        String procCode = headIn.getString("ProcCode_");
        DataSet dataIn = this.dataIn();
        // A separate bean is used so that searchODBoml1 fills its own dataOut instead of this
        // call's.
        TAppTranBA obj = Application.getBean(this, TAppTranBA.class);
        obj.dataIn().head().setValue("TBNo_", ordNo);
        obj.dataIn().head().setValue("ProcCode_", procCode);
        obj.searchODBoml1();
        DataSet dataSet = obj.dataOut();
        // When the input lists parts, every expanded part not in that list is removed.
        if (!dataIn.eof()) {
            while (dataSet.fetch()) {
                if (!dataIn.locate("PartCode_", dataSet.getString("PartCode_"))) {
                    dataSet.delete();
                }
            }
        }

        // The store opens the existing requisition; header and body are queries 0 and 1.
        TranBAStore store = TBFactory.getBean(this, TBType.BA);
        store.open(tbNo);

        boolean cwctrl = EnableTranDetailCW.isOn(this);
        BuildQuery qOD = new BuildQuery(this);
        qOD.byField("CorpNo_", this.getCorpNo());
        qOD.byField("TBNo_", ordNo);
        qOD.add("select ManageNo_,CusCode_ from %s", "OrdH");
        MysqlQuery dsOD = qOD.open();
        //合并父表客户、编号、产品等信息
        MysqlQuery dsH = store.getQuery(0);

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOD.getString("CusCode_"));

        dsH.edit();
        // The remark gains ",products,customer" and is cut to 57 characters plus "..." when longer
        // than 60.
        dsH.setValue("Remark_", dsH.getString("Remark_") + "," + getProducts(ordNo) + "," + cusName);
        if (dsH.getString("Remark_").length() > 60)
            dsH.setValue("Remark_", Utils.copy(dsH.getString("Remark_"), 1, 57) + "...");
        // ManageNo_ falls back to the order number when the order has none.
        dsH.setValue("ManageNo_", "".equals(dsOD.getString("ManageNo_")) ? ordNo : dsOD.getString("ManageNo_"));
        dsH.post();
        //生成新的业务数据
        MysqlQuery dsB = store.getQuery(1);

        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        dataSet.first();
        while (dataSet.fetch()) {
            //计算需求数量
            double num = dataSet.getDouble("NeedNum_") - dataSet.getDouble("TakeNum_");
            if (num <= 0) {
                continue;
            }
            boolean isLocate = false;
            // With EnableMakelistbByIt, an existing line matches on part, order and order line;
            // otherwise part and order suffice.
            if (enableMakelistbByIt)
                isLocate = dsB.locate("PartCode_;OrdNo_;OrdIt_", dataSet.getString("PartCode_"), ordNo, dataSet.getInt("OrdIt_"));
            else
                isLocate = dsB.locate("PartCode_;OrdNo_", dataSet.getString("PartCode_"), ordNo);
            //产品代码重复累加
            if (isLocate) {
                dsB.edit();
                // A matching line grows by the new quantity: an existing 10 plus 30 becomes 40.
                dsB.setValue("Num_", dsB.getDouble("Num_") + num);
            } else {
                store.appendBody();
                dsB.edit();
                dsB.setValue("PartCode_", dataSet.getString("PartCode_"));
                dsB.setValue("Num_", num);
                // With line-level warehouses the part's default warehouse is used, otherwise the
                // header warehouse.
                if (!cwctrl)
                    dsB.setValue("CWCode_", dsH.getString("WHCode_"));
                else
                    dsB.setValue("CWCode_", dataSet.getString("CWCode_"));
                dsB.setValue("Desc_", dataSet.getString("Desc_"));
                dsB.setValue("Spec_", dataSet.getString("Spec_"));
                dsB.setValue("Unit_", dataSet.getString("Unit_"));
                // A BoxNum_ of 0 is stored as rate 1, so the packing quantity below never divides
                // by zero for new lines.
                dsB.setValue("Rate1_", dataSet.getDouble("BoxNum_") == 0 ? 1 : dataSet.getDouble("BoxNum_"));
                dsB.setValue("CostUP_", dataSet.getDouble("CostUP_"));
                dsB.setValue("OriUP_", dataSet.getDouble("InUP_"));
                dsB.setValue("CurStock_", dataSet.getDouble("Stock_"));
                dsB.setValue("OrdNo_", ordNo);
                dsB.setValue("OrdIt_", dataSet.getInt("OrdIt_"));
            }
            // Packing quantity and amount are recomputed for both new and merged lines; the amount
            // is rounded to two decimals.
            dsB.setValue("Num1_", dsB.getDouble("Num_") / dsB.getDouble("Rate1_"));
            dsB.setValue("OriAmount_", Utils.roundTo(dsB.getDouble("OriUP_") * dsB.getDouble("Num_"), -2));
            dsB.post();
        }
        // Nothing reaches the database until the store is saved.
        store.save();
        return true;
    }

    //查询并展开销售单
    public boolean searchODBoml1() throws DataValidateException {
        // Expands every order line flagged for manufacturing through its effective BOM and gathers
        // the required materials into dataOut with needed, taken and untaken quantities.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("订单号不允许为空！", "".equals(tbNo));

        BuildQuery qOrd = new BuildQuery(this);
        qOrd.byField("CorpNo_", this.getCorpNo());
        qOrd.byField("TBNo_", tbNo);
        qOrd.byField("ToMK_", 1);
        qOrd.add("select It_,PartCode_,MakeNum_ from %s", "OrdB");
        MysqlQuery ds = qOrd.open();
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

        MysqlQuery dsBom = new MysqlQuery(this);
        MysqlQuery dsBA = new MysqlQuery(this);
        DataSet dataOut = this.dataOut();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            int ordIt = ds.getInt("It_");
            double makeNum = ds.getDouble("MakeNum_");
            // expendBom scales the BOM to the line's MakeNum_ and applies the optional process,
            // class and text filters from the input.
            DataSet dataSet = expendBom(partCode, makeNum, headIn, dsBom);

            while (dataSet.fetch()) {
                boolean isNotLocate = false;
                // With EnableMakelistbByIt, rows stay separate per order line; otherwise needs for
                // the same part are summed across lines: two lines each needing 10 give one row
                // with NeedNum_ 20.
                if (enableMakelistbByIt)
                    isNotLocate = !dataOut.locate("PartCode_;OrdIt_", dataSet.getString("PartCode_"), ordIt);
                else
                    isNotLocate = !dataOut.locate("PartCode_", dataSet.getString("PartCode_"));
                if (isNotLocate) {
                    dataOut.append();
                    dataOut.setValue("PartCode_", dataSet.getString("PartCode_"));
                    dataOut.setValue("ProcCode_", dataSet.getString("ProcCode_"));
                    String procCode = dataSet.getString("ProcCode_");

                    // The process name comes from a batch cache by process code.
                    String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                    dataOut.setValue("ProcName_", procName);

                    dataOut.setValue("Desc_", dataSet.getString("Desc_"));
                    dataOut.setValue("Spec_", dataSet.getString("Spec_"));
                    dataOut.setValue("Unit_", dataSet.getString("Unit_"));
                    dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                    dataOut.setValue("NeedNum_", dataSet.getDouble("Num_"));
                    dataOut.setValue("Stock_", dataSet.getDouble("Stock_"));
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    dataOut.setValue("OrdIt_", ordIt);
                } else
                    dataOut.setValue("NeedNum_", dataOut.getDouble("NeedNum_") + dataSet.getDouble("Num_"));
                //计算已领料领料数量
                dataOut.setValue("TakeNum_", getTakeNum(dataOut.getString("PartCode_"), tbNo, dsBA));
                //计算未领料数量
                dataOut.setValue("NotTNum", dataOut.getDouble("NeedNum_") - dataOut.getDouble("TakeNum_"));
            }
        }
        return true;
    }

    //根据领料单号获取产品
    public boolean getProductData() throws ServiceExecuteException, DataQueryException {
        // Prints the products a requisition feeds: one row per order and order line, with the
        // product quantity worked back from the issued material.
        DataRow headIn = this.dataIn().head();
        String baNo = headIn.getString("TBNo_");
        // 父数据表对象
        DataRow cdsTranH = this.dataOut().head();
        // 子数据表对象
        DataSet cdsTranB = this.dataOut();
        BuildQuery qHead = new BuildQuery(this);
        // 父表信息
        qHead.byField("CorpNo_", this.getCorpNo());
        qHead.byField("TBNo_", baNo);
        qHead.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
        qHead.add("from %s", "TranC2H");
        MysqlQuery cdsTmp = qHead.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            ReportOptions app = new ReportOptions(this);
            cdsTranH.setValue("CorpName_", app.getCorpName());
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
        }

        // 子表信息
        BuildQuery qBody = new BuildQuery(this);
        qBody.byField("b.CorpNo_", this.getCorpNo());
        qBody.byField("b.TBNo_", baNo);
        qBody.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        qBody.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_,b.OrdNo_,b.OrdIt_");
        qBody.add("from %s b", "TranC2B");
        qBody.setOrderText("order by b.It_");
        cdsTmp = qBody.open();

        MysqlQuery ds = new MysqlQuery(this);
        while (cdsTmp.fetch()) {
            //排除重复记录
            if (!cdsTranB.locate("OrdNo_;OrdIt_", cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"))) {
                cdsTranB.append();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("OrdNo_", cdsTmp.getString("OrdNo_"));
                cdsTranB.setValue("OrdIt_", cdsTmp.getString("OrdIt_"));

                //取子表备注字段
                cdsTranB.setValue("Remark_", cdsTmp.getString("Remark_"));

                //根据物料查询相关数据
                setProductInfo(cdsTranB, cdsTmp.getString("PartCode_"), cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"), ds, cdsTmp.getDouble("Num_"));
            }
            cdsTranB.post();
        }
        return true;
    }

    /**
     * Refreshes the workflow record and then returns the requisition to draft unless it is already
     * effective; an empty number or a missing header throws.
     */
    public boolean updateFlowH_B() throws WorkingException, DataException {
        DataRow headIn = this.dataIn().head();

        // 单据编号
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        // 刷新流程状态
        WorkflowConfig.updateFlowH_B(this, tbNo);

        // 撤销时的特殊处理
        BuildQuery qH = new BuildQuery(this);
        qH.byField("CorpNo_", this.getCorpNo());
        qH.byField("TBNo_", tbNo);
        qH.add("select * from %s", "TranC2H");
        MysqlQuery dsH = qH.open();
        if (dsH.eof()) {
            throw new DataQueryException(tbNo);
        }
        // Effective documents must be cancelled through update_status instead.
        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        // 主动将单据状态重置为 0
        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    public boolean getWPData() throws DataValidateException, ServiceExecuteException, DataQueryException {
        // Prints an injection-moulding material sheet for a sales order's manage number and a list
        // of work plans: per plan the raw material use in kilograms and a toner count, plus totals
        // per material and per toner.
        DataRow headIn = this.dataIn().head();
        String manageNo = headIn.getString("ManageNo_");
        // An empty manage number stops the call with an empty message.
        DataValidateException.stopRun("", Utils.isEmpty(manageNo));
        String tbNos = headIn.getString("WKNos_");
        DataValidateException.stopRun("派工单号不允许为空！", "".equals(tbNos));

        String[] items = tbNos.split(",");
        List<String> tbNo = new ArrayList<>(Arrays.asList(items));

        BuildQuery qOrd = new BuildQuery(this);
        qOrd.byField("h.CorpNo_", getCorpNo());
        qOrd.byField("h.ManageNo_", manageNo);
        qOrd.byField("h.TB_", TBType.OD.name());
        qOrd.add("select b.Desc_,b.Spec_,b.Num_,b.PartCode_ from %s h", "OrdH");
        qOrd.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // Header description, spec and quantity come from the first order line found.
        MysqlQuery ds = qOrd.openReadonly();
        if (ds.eof()) {
            throw new DataQueryException(String.format("管理编号 %s 不存在对应的销售订单", manageNo));
        }
        this.dataOut().head().setValue("ManageNo_", manageNo);
        this.dataOut().head().setValue("Desc_", ds.getString("Desc_"));
        this.dataOut().head().setValue("Spec_", ds.getString("Spec_"));
        this.dataOut().head().setValue("Num_", ds.getDouble("Num_"));
        this.dataOut().head().setValue("PrintUser_", UserList.getName(getUserCode()));

        String partCode = ds.getString("PartCode_");
        BuildQuery qBom = new BuildQuery(this);
        qBom.byField("b.CorpNo_", this.getCorpNo());
        qBom.byField("b.PartCode_", partCode);
        qBom.byField("b.Final_", true);
        qBom.add("select l1.* from %s b", "BOMB");
        qBom.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        // BOM lines of that first product, searched below by each work plan's product code.
        MysqlQuery cdsTmp = qBom.openReadonly();

        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", this.getCorpNo());
        f.byRange("p.TBNo_", tbNo.toArray(new String[0]));
        f.add("select p.*,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,ps.Stock_ from %s p", "WorkPlan");
        f.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_", "OrdB");
        // Inner join on PartStock, so a work plan whose product has no stock row is left out.
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        f.setOrderText("order by p.TBDate_,p.OrdNo_,p.OrdIt_");
        DataSet dataOut = f.openReadonly();
        Map<String, Double> mapMaterial = new HashMap<>();
        Map<String, Double> mapTonerNo = new HashMap<>();
        while (dataOut.fetch()) {
            if (cdsTmp.locate("PartCode_", dataOut.getString("PartCode_"))) {
                // When the plan's product is itself a BOM line of the first product, Num_ becomes
                // that line's usage.
                dataOut.setValue("Num_", cdsTmp.getDouble("AssNum_"));
            }
            // The order query is reused as scratch inside setBomL1; every value needed from it was
            // read before the loop.
            this.setBomL1(ds, dataOut.current());
            // MaterialWeight is treated as grams per piece: MakeNum_ 5000 with weight 12 gives 60
            // kg, and 60 / 25 gives an AssNum of 2.4.
            dataOut.setValue("UseMaterial", Utils.formatFloat("#.#", (dataOut.getDouble("MakeNum_") * dataOut.getDouble("MaterialWeight") / 1000)));
            dataOut.setValue("AssNum", Utils.formatFloat("#.#", (dataOut.getDouble("MakeNum_") * dataOut.getDouble("MaterialWeight") / 25000)));
            dataOut.setValue("It", dataOut.recNo());

            // Material use is summed per material description from the formatted one-decimal
            // value.
            if (mapMaterial.containsKey(dataOut.getString("MaterialDesc"))) {
                mapMaterial.put(dataOut.getString("MaterialDesc"), mapMaterial.get(dataOut.getString("MaterialDesc")) + dataOut.getDouble("UseMaterial"));
            } else {
                mapMaterial.put(dataOut.getString("MaterialDesc"), dataOut.getDouble("UseMaterial"));
            }

            // Toner totals skip plans without a toner.
            if (!Utils.isEmpty(dataOut.getString("TonerNo"))) {
                if (mapTonerNo.containsKey(dataOut.getString("TonerNo"))) {
                    mapTonerNo.put(dataOut.getString("TonerNo"), mapTonerNo.get(dataOut.getString("TonerNo")) + dataOut.getDouble("AssNum"));
                } else {
                    mapTonerNo.put(dataOut.getString("TonerNo"), dataOut.getDouble("AssNum"));
                }
            }
        }

        StringBuilder materials = new StringBuilder();
        for (String material : mapMaterial.keySet()) {
            // Each total becomes text such as "X 合计用料 60 KG；"; HashMap order decides the sequence
            // of entries.
            materials.append(String.format("%s 合计用料 %s KG", material, Utils.formatFloat("#.#", mapMaterial.get(material)))).append("；");
        }
        StringBuilder tonerNos = new StringBuilder();
        for (String tonerNo : mapTonerNo.keySet()) {
            tonerNos.append(String.format("%s 合计用量 %s 份", tonerNo, Utils.formatFloat("#.#", mapTonerNo.get(tonerNo)))).append("；");
        }
        this.dataOut().head().setValue("TotalMaterial", materials.toString());
        this.dataOut().head().setValue("TotalTonerNo", tonerNos.toString());

        this.dataOut().appendDataSet(dataOut);

        return true;
    }

	/*
	 * 根据当前行的料号，从BOM中取得注塑原料的名称与用量，以及色粉的名称与规格
	 */
	private void setBomL1(MysqlQuery dsBA, DataRow dataCurrent) {
		// Reads the first BOM material of class 原材料/注塑原料 for its name and usage, and the first of
		// class 原材料/色粉编号 for the toner name and spec; the row keeps its earlier values when none
		// is found.
		String partCode = dataCurrent.getString("PartCode_");
		// 先查找原材料的名称、数量
		dsBA.clear();
		dsBA.add("select p.Desc_,l1.AssNum_ from %s b", "BOMB");
		dsBA.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
		dsBA.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
		dsBA.add("where b.CorpNo_='%s' and b.PartCode_='%s' and p.Class1_='原材料' and p.Class2_='注塑原料'",
				getCorpNo(), partCode);
		dsBA.openReadonly();
		if (!dsBA.eof()) {
			dataCurrent.setValue("MaterialDesc", dsBA.getString("Desc_"));
			dataCurrent.setValue("MaterialWeight", dsBA.getDouble("AssNum_"));
		}
		// 再查找色粉的名称
		dsBA.clear();
		dsBA.add("select p.Desc_,p.Spec_ from %s b", "BOMB");
		dsBA.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
		dsBA.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
		dsBA.add("where b.CorpNo_='%s' and b.PartCode_='%s' and p.Class1_='原材料' and p.Class2_='色粉编号'",
				getCorpNo(), partCode);
		dsBA.openReadonly();
		if (!dsBA.eof()) {
			// TonerNo is "Desc_,Spec_" of the toner part.
			dataCurrent.setValue("TonerNo", dsBA.getString("Desc_") + "," + dsBA.getString("Spec_"));
		}
	}

	// 根据BOM表计算领料单明细的品名规格与数量
	private void setProductInfo(DataSet dsTranBDetail, String partCode, String tbNo, int it, MysqlQuery dsBA,
			double tdNum) throws DataQueryException {
		// Finds the BOM row of this material under the product of the given order line; the BOM is
		// matched only by product, not by effective status.
		dsBA.clear();
		dsBA.add("select pi.Desc_,pi.Spec_,pi.Unit_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_");
		dsBA.add("from %s l1", "BOML1");
		dsBA.add("inner join %s b on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOMB");
		dsBA.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.PartCode_=ob.PartCode_", "OrdB");
		dsBA.add("inner join %s pi on ob.CorpNo_=pi.CorpNo_ and ob.PartCode_=pi.Code_", "PartInfo");
		dsBA.add("where l1.CorpNo_='%s' and l1.PartCode_='%s'", getCorpNo(), partCode);
		dsBA.add("and ob.TBNo_='%s' and ob.It_=%s", tbNo, it);
		dsBA.open();
		if (dsBA.eof()) {
			throw new DataQueryException(
					String.format("订单 %s 序 %s 对应BOM表不存在材料 %s", tbNo, it, partCode));
		}
		// Name, spec and unit are the product's, not the material's.
		dsTranBDetail.setValue("Desc_", dsBA.getString("Desc_"));
		dsTranBDetail.setValue("Spec_", dsBA.getString("Spec_"));
		dsTranBDetail.setValue("Unit_", dsBA.getString("Unit_"));
		double AssNum = dsBA.getDouble("AssNum_");// 用量
		double BaseNum = dsBA.getDouble("BaseNum_");// 基准
		double LoseRate = dsBA.getDouble("LoseRate_");// 损耗率
		// Product quantity from material issued, rounded down: 105 issued with BaseNum_ 1, AssNum_
		// 1 and LoseRate_ 0.05 gives floor(100.0) = 100.
		double num = Math.floor(
				tdNum * BaseNum / AssNum / (1 + LoseRate));
		dsTranBDetail.setValue("Num_", num);
	}

	// 取得并返回指定的材料料号的已领取数量
	private double getTakeNum(String partCode, String tbNo, MysqlQuery dsBA) {
		// Sums the effective requisition quantity of a part for an order across all BA documents
		// and order lines; the caller's query is reused.
		dsBA.clear();
		dsBA.add("select sum(b.Num_) as Num_ from %s b", "TranC2B");
		dsBA.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
		dsBA.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.OrdNo_='%s' and b.Final_=1", getCorpNo(), partCode,
				tbNo);
		dsBA.openReadonly();
		return dsBA.getDouble("Num_");
	}

	// 取得并返回指定的产品料号的下级材料资料
	private DataSet expendBom(String partCode, double num, DataRow dataIn, MysqlQuery dsBA) {
		// Expands the product's effective BOM into one row per material line, scaled to num and
		// filtered by the optional process, class and search text of dataIn.
		dsBA.clear();
		dsBA.add(
				"select pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,pi.CWCode_,pi.InUP_,pi.CostUP_,pi.BoxNum_,");
		dsBA.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_");
		dsBA.add("from %s b", "BOMB");
		dsBA.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
		dsBA.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
		// Inner join on PartStock, so a material without a stock row is left out of the expansion.
		dsBA.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and l1.PartCode_=ps.Code_", "PartStock");
		dsBA.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", getCorpNo(), partCode);
		if (dataIn.hasValue("ProcCode_")) {
			dsBA.add("and l1.ProcCode_='%s'", dataIn.getString("ProcCode_"));
		}
		if (dataIn.hasValue("Class1_")) {
			dsBA.add("and pi.Class1_='%s'", dataIn.getString("Class1_"));
		}
		if (dataIn.hasValue("Class2_")) {
			dsBA.add("and pi.Class2_='%s'", dataIn.getString("Class2_"));
		}
		if (dataIn.hasValue("Class3_")) {
			dsBA.add("and pi.Class3_='%s'", dataIn.getString("Class3_"));
		}
		if (dataIn.hasValue("SearchText_")) {
			// The search text is matched anywhere in description, spec or code.
			dsBA.add("and (pi.Desc_ like '%%%s%%' or pi.Spec_ like '%%%s%%' or pi.Code_ like '%%%s%%')",
					dataIn.getString("SearchText_"),
					dataIn.getString("SearchText_"),
					dataIn.getString("SearchText_"));
		}
		dsBA.openReadonly();
		DataSet ds_ = new DataSet();
		while (dsBA.fetch()) {
			// Need = num × AssNum_ / BaseNum_ × (1 + LoseRate_) + FixedLoss_, to four decimals:
			// 100 × 3 / 2 × 1.1 + 1 = 166.
			double useNum = Utils.roundTo(num * dsBA.getDouble("AssNum_")
					/ dsBA.getDouble("BaseNum_") * (1 + dsBA.getDouble("LoseRate_")) + dsBA.getDouble("FixedLoss_"), -4);
			ds_.append();
			ds_.setValue("PartCode_", dsBA.getString("PartCode_"));
			ds_.setValue("ProcCode_", dsBA.getString("ProcCode_"));
			ds_.setValue("Desc_", dsBA.getString("Desc_"));
			ds_.setValue("Spec_", dsBA.getString("Spec_"));
			ds_.setValue("Unit_", dsBA.getString("Unit_"));
			ds_.setValue("Remark_", dsBA.getString("Remark_"));
			ds_.setValue("Num_", useNum);
			ds_.setValue("Stock_", dsBA.getDouble("Stock_"));
			ds_.setValue("CWCode_", dsBA.getString("CWCode_"));
		}
		return ds_;
	}

	/**
	 * Builds a summary of up to three order products as "desc,spec;desc" without the trailing
	 * semicolon, cut to 47 characters plus "..." when longer than 50.
	 */
	private String getProducts(String tbNo) {
		StringBuilder sb = new StringBuilder();
		BuildQuery f = new BuildQuery(this);
		f.setMaximum(3);
		f.byField("b.CorpNo_", getCorpNo());
		f.byField("pi.CorpNo_", getCorpNo());
		f.byField("b.TBNo_", tbNo);
		f.add("select b.PartCode_,pi.Desc_,pi.Spec_");
		f.add("from %s b", "OrdB");
		f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
		f.openReadonly();
		while (!f.dataSet().eof()) {
			sb.append(buildDescSpec(f.dataSet())).append(";");
			f.dataSet().next();
		}
		if (!"".equals(sb.toString())) {
			// Removes the final semicolon: "A,B;C;" becomes "A,B;C".
			sb = new StringBuilder(Utils.copy(sb.toString(), 1, sb.length() - 1));
		}
		if (sb.length() > 50) {
			sb = new StringBuilder(Utils.copy(sb.toString(), 1, 47) + "...");
		}
		return sb.toString();

	}

	private String buildDescSpec(MysqlQuery dataSet) {
		// Spec is appended only when not empty, so a part without spec shows just its description.
		if (!"".equals(dataSet.getString("Spec_"))) {
			return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
		}
		return dataSet.getString("Desc_");
	}

	// 得到当前订单序中制品料号的描述与规格
	private void setProductInfo(DataSet dataOut, String tbNo, String it) throws DataQueryException {
		// Puts the order line's remark and "Desc_,Spec_" into the header; a missing order line
		// throws.
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select Desc_,Spec_,Remark_ from %s", "OrdB");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
		ds.open();
		if (ds.eof()) {
			throw new DataQueryException(String.format("订单号 %s 订序 %s 不存在！", tbNo, it));
		}
		dataOut.head().setValue("RemarkB", ds.getString("Remark_"));
		dataOut.head().setValue("DescSpec", ds.getString("Desc_") + "," + ds.getString("Spec_"));
	}

	// 根据材料料号,返回此材料的物性分类
	private void setPartClass(DataSet tranBHelpDs, String partCode) {
		// Copies the part's three classes onto the current row; an unknown part leaves them unset.
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select Class1_,Class2_,Class3_,Desc_,Spec_ from %s ", "PartInfo");
		ds.add("where CorpNo_='%s' and Code_='%s' ", getCorpNo(), partCode);
		ds.open();
		if (!ds.eof()) {
			tranBHelpDs.setValue("Class1_", ds.getString("Class1_"));
			tranBHelpDs.setValue("Class2_", ds.getString("Class2_"));
			tranBHelpDs.setValue("Class3_", ds.getString("Class3_"));
		}
	}

	// 根据制程代码,返回此制程名称
	private String getProcName(String procCode) throws DataQueryException {
		// Returns the process name and throws when the code is unknown.
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select Name_ from %s ", "BOMProcess");
		ds.add("where CorpNo_='%s' and Code_='%s' ", getCorpNo(), procCode);
		ds.open();
		if (ds.eof()) {
			throw new DataQueryException(String.format("制程代码 %s 不存在！", procCode));
		}
		return ds.getString("Name_");
	}

	/**
	 * Builds a draft transfer order from the input lines between the given source and target
	 * warehouses, submits it through TAppTranAH.append and returns its new number.
	 */
	public boolean createAH() throws DataException, PartNotFindException, TBNoNotFindException {
		DataRow dataIn = dataIn().head();
		String srcCWCode = dataIn.getString("SrcWHCode_");
		DataValidateException.stopRun("调出仓为空，无法创建调拨单", Utils.isEmpty(srcCWCode));
		String tarCWCode = dataIn.getString("TarWHCode_");
		DataValidateException.stopRun("调入仓为空，无法创建调拨单", Utils.isEmpty(tarCWCode));
		DataSet dataIn_DetailData = dataIn();
		// 生成调拨单主档
		DataRow head = new DataRow();
		head.setValue("Status_", 0);
		head.setValue("SrcWHCode_", srcCWCode);
		head.setValue("TarWHCode_", tarCWCode);
		head.setValue("Remark_", dataIn.getString("Remark_"));
		head.setValue("Final_", false);
		head.setValue("TBDate_", new FastDate());
		// 生成调拨单明细档
		DataSet dataOut = new DataSet();
		GetPartInfo partInfo = new GetPartInfo(this);
		while (dataIn_DetailData.fetch()) {
			String partCode = dataIn_DetailData.getString("PartCode_");
			String lotNo = dataIn_DetailData.getString("LotNo_");
			PartinfoEntity partEntity = partInfo.lookup(partCode);
			double num = dataIn_DetailData.getDouble("Num_");
			// Lines without a lot merge into an earlier line of the same part; lines with a lot
			// always become new lines.
			if (dataOut.locate("PartCode_", partCode) && Utils.isEmpty(lotNo)) {
				// 有条件的合并相同料号
				dataOut.setValue("Num_", dataOut.getDouble("Num_") + num);
			} else {
				dataOut.append();
				dataOut.setValue("CorpNo_", getCorpNo());
				dataOut.setValue("PartCode_", partCode);
				dataOut.setValue("It_", dataOut.recNo());
				dataOut.setValue("Desc_", partEntity.getDesc_());
				dataOut.setValue("Spec_", partEntity.getSpec_());
				dataOut.setValue("Unit_", partEntity.getUnit_());
				dataOut.setValue("Unit1_", partEntity.getBoxUnit_());
				dataOut.setValue("Rate1_", partEntity.getBoxNum_());
				dataOut.setValue("SrcCWCode_", srcCWCode);
				dataOut.setValue("TarCWCode_", tarCWCode);
				dataOut.setValue("Remark_", "");
				dataOut.setValue("Final_", false);
				// 数量与调出仓库存
				dataOut.setValue("Num_", num);
				// Stock_ is the live stock of the part in the source warehouse.
				dataOut.setValue("Stock_", GetStockDetail.getStockNum(this, partCode, srcCWCode));
				// 如果有批号，就获取完工入库单
				if (!Utils.isEmpty(lotNo)) {
					MysqlQuery ds = new MysqlQuery(this);
					ds.add("select TBNo_ from %s", "TranC2H");
					ds.add("where CorpNo_='%s' and TB_='%s' ", getCorpNo(), TBType.AD.name());
					ds.add("and ManageNo_='%s' and Status_=1 and Final_=1", dataIn.getString("Remark_"));
					ds.openReadonly();
					DataValidateException.stopRun("请先生效报工单，自动生成完工入库单后进行生成调拨单", ds.eof());
					dataOut.setValue("PostCode_", ds.getString("TBNo_"));
					dataOut.setValue("LotNo_", dataIn_DetailData.getString("LotNo_"));
				}

			}
			// 换算率为0时按1处理
			if (dataOut.getDouble("Rate1_") == 0) {
				dataOut.setValue("Rate1_", 1);
			}
			dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
		}
		// 提交调拨单
		TAppTranAH tranAH = Application.getBean(this, TAppTranAH.class);
		tranAH.dataIn().head().copyValues(head);
		tranAH.dataIn().appendDataSet(dataOut);
		// Header and lines are handed over through the transfer service's input; its output header
		// carries the new number.
		tranAH.append();
		String TBNo_ = tranAH.dataOut().head().getString("TBNo_");
		dataOut().head().setValue("TBNo_", TBNo_);
		return true;
	}

	/**
	 * 领料退料单生成
	 */
	public DataSet BAToBackBA(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
		// Adds returns of issued lines into an existing draft document named by BANo_: each input
		// row gives a source document, line and quantity, and everything is saved in one
		// transaction.
		DataRow head = dataIn.head();
		DataValidateException.stopRun("领料单号不能为空！", !head.hasValue("BANo_"));
		String baNo = head.getString("BANo_");
		try (Transaction tx = new Transaction(this)) {
			TranBAStore store = TBFactory.getBean(this, TBType.BA);
			store.open(baNo);
			// Only a draft target is accepted; anything else throws before lines are read.
			if (store.getQuery(0).getInt("Status_") != 0) {
				throw new DataValidateException(String.format("当前领料单 %s 不是草稿状态，不允许进行此操作！", baNo));
			}
			boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
			UpdateManager um = new UpdateManager(this);
			// The stock book month follows the target document's date.
			um.setBookMonth(store.getQuery(0).getFastDate("TBDate_").getYearMonth());
			um.addBook(new StockTotalBook());
			um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

			dataIn.first();
			while (dataIn.fetch()) {
				String tbNo = dataIn.getString("TBNo_");
				String it = dataIn.getString("It_");
				double backNum = dataIn.getDouble("BackNum_");
				DataValidateException.stopRun("已生效的领料单号不允许为空！", "".equals(tbNo));
				// A zero quantity is refused; the size check against the issued line happens in
				// appendBA.
				DataValidateException.stopRun("退料数量不允许为0！", backNum == 0);
				this.appendBA(store, um, tbNo, it, backNum, enableMakelistbByIt);
			}
			DataSet dataOut = new DataSet();
			// Queued stock entries are written before the store is saved, all inside the same
			// transaction.
			um.execute();
			store.save();
			tx.commit();
			return dataOut.setState(1);
		}
	}

    //查询
    public interface TAppTranBA_searchNumberImpl extends PluginsImpl {
        /**
         * Plugins add columns to searchNumber's select list before the from clause and joins after
         * it, in plugin order.
         */
        void searchNumber_attchTable(MysqlQuery dsPlan);

        void searchNumber_attachField(MysqlQuery dsPlan);
    }

    private void appendBA(TranBAStore store, UpdateManager um, String tbNo, String it, double backNum, boolean enableMakelistbByIt) throws DataException, ServiceException {
        // Copies one issued line into the target document as a return, merging with an existing
        // target line of the same part, order (and order line when configured) and lot, carries
        // over the lot details, and queues a negative pick for the quantity.
        MysqlQuery dsPlan = new MysqlQuery(this);
        dsPlan.add("select OrdNo_,OrdIt_,Num_,PartCode_,CWCode_,Remark_,LotNo_ from %s", "TranC2B");
        dsPlan.addWhere().eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", tbNo)
                .eq("It_", it).build();
        dsPlan.open();
        DataValidateException.stopRun("没有找到领料单号：" + tbNo, dsPlan.eof());
        // A return may equal but not exceed the issued quantity.
        if (backNum > dsPlan.getDouble("Num_"))
            throw new DataValidateException("退料数量不允许大于领料数量！");


        //明细
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);

        GetPartInfo partInfo = new GetPartInfo(this);
        partInfo.prepare(dsPlan.getString("PartCode_"));
        String cwCode = dsPlan.getString("CWCode_");
        String partCode = dsPlan.getString("PartCode_");
        String lotNo = dsPlan.getString("LotNo_");

        // With EnableMakelistbByIt the order line is part of the match key as well.
        boolean isLocate = enableMakelistbByIt ?
                cdsTranB.locate("PartCode_;OrdNo_;OrdIt_;LotNo_",
                        new Object[]{
                                partCode,
                                dsPlan.getString("OrdNo_"),
                                dsPlan.getString("OrdIt_"),
                                lotNo
                        }
                ) :
                cdsTranB.locate("PartCode_;OrdNo_;LotNo_",
                        new Object[]{
                                partCode,
                                dsPlan.getString("OrdNo_"),
                                lotNo
                        }
                );

        if (isLocate) {
            cdsTranB.edit();
            // A matching line grows by the returned quantity.
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + backNum);
            cdsTranB.setValue("LotNo_", lotNo);
        } else {
            store.appendBody();
            cdsTranB.edit();
            cdsTranB.setValue("PartCode_", partCode);
            cdsTranB.setValue("Num_", backNum);
            cdsTranB.setValue("CWCode_", cwCode);
            PartinfoEntity part = partInfo.lookup(partCode);
            cdsTranB.setValue("Desc_", part.getDesc_());
            cdsTranB.setValue("Spec_", part.getSpec_());
            cdsTranB.setValue("Unit_", part.getUnit_());
            // Box quantity 0 becomes rate 1, so the packing quantity below does not divide by
            // zero.
            cdsTranB.setValue("Rate1_", (part.getBoxNum_() == 0) ? 1 : part.getBoxNum_());
            cdsTranB.setValue("CostUP_", part.getCostUP_());
            cdsTranB.setValue("OriUP_", part.getInUP_());
            cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
            cdsTranB.setValue("OrdNo_", dsPlan.getString("OrdNo_"));
            cdsTranB.setValue("OrdIt_", dsPlan.getInt("OrdIt_"));
            cdsTranB.setValue("WKNo_", dsPlan.getString("WKNo_"));
            // The remark keeps the source remark and adds the source number: "R" and BA1 give
            // "R/BA1"; an empty remark gives just "BA1".
            cdsTranB.setValue("Remark_", Utils.isEmpty(dsPlan.getString("Remark_")) ? tbNo : dsPlan.getString("Remark_") + "/" + tbNo);
            cdsTranB.setValue("LotNo_", lotNo);
        }
        // Amount is price × quantity to two decimals and the packing quantity is recalculated for
        // merged lines too.
        cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
        cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
        cdsTranB.post();

        //批次扫描
        if (!Utils.isEmpty(lotNo)) {
            EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (st) -> {
                st.eq("PartCode_", partCode);
                st.eq("TBNo_", tbNo);
                st.eq("CWCode_", cwCode);
                st.eq("Final_", true);
            });
            ILotNoImpl bean = Application.getBean(this, "lotNo_" + TBType.AM.name());
            for (LotNoDetailEntity item : entityMany) {
                bean.save(cdsTranH.getString("TBNo_"), item.getLotNo_(), cdsTranH.getFastDate("TBDate_"), partCode, 0, cwCode, item.getSrcNo_());
            }
        }

        //更新库存
        MrpNumStockData data = um.add(new MrpNumStockData());
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCwCode(cwCode);
        data.setPartCode(cdsTranB.getString("PartCode_"));
        // The pick amount is negated, so a return shows in stock as a negative pick of the
        // returned amount.
        data.setPickNum(backNum * -1);
    }

    /*
     * 查询领料单各料号汇总数量
     * */
    public DataSet searchNumber(IHandle handle, DataRow dataIn) throws ServiceException, DataException {
        // Sums quantity and packing quantity per part for one requisition with this month's stock
        // in each line's warehouse.
        List<TAppTranBA_searchNumberImpl> pluginsList = PluginsFactory.getPluginsList(this, TAppTranBA_searchNumberImpl.class);
        MysqlQuery dsPlan = new MysqlQuery(this);
        String tbNo = dataIn.getString("TBNo_");
        DataValidateException.stopRun("领料单号不能为空", tbNo.isEmpty());
        dsPlan.add("select sum(b.Num_) as Num_,sum(b.Num1_) as Num1_,");
        dsPlan.add("b.Rate1_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,s.Stock_,");
        // All distinct line remarks are joined with no separator.
        dsPlan.add("group_concat(distinct b.Remark_ separator \"\") as Remark_");
        pluginsList.forEach(item -> item.searchNumber_attachField(dsPlan));
        dsPlan.add("from %s b", "TranC2B");
        // Inner join on this month's StockNum, so a part with no stock row in its warehouse is
        // left out.
        dsPlan.add("inner join %s s on s.CorpNo_=b.CorpNo_ and " +
                "s.PartCode_=b.PartCode_ and s.CWCode_=b.CWCode_", "StockNum");
        pluginsList.forEach(item -> item.searchNumber_attchTable(dsPlan));
        dsPlan.addWhere().eq("b.CorpNo_", this.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .eq("s.YM_", new Datetime().getYearMonth()).build();
        dsPlan.add("group by b.PartCode_");
        dsPlan.add("order by b.PartCode_");
        dsPlan.open();
        return dsPlan.setState(1);
    }

    /*
     * 按料号修改领退料单数量，并按原比例分摊到各明细
     * */
    public DataSet updateNumber(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Sets new per-part totals on a draft requisition or return and spreads each total over
        // that part's lines in proportion to their current quantities, under a per-document lock
        // and a transaction.
        String tbNo = dataIn.head().getString("TBNo_");
        // Numbers starting with BA are named requisitions in messages, all others returns.
        String text = tbNo.startsWith(TBType.BA.name()) ? "领料" : "退料";
        DataValidateException.stopRun(String.format("%s单号不能为空", text), Utils.isEmpty(tbNo));

        List<String> partList = dataIn.records().stream().map(item -> item.getString("PartCode_")).distinct().collect(Collectors.toList());
        MysqlQuery dsPlan = new MysqlQuery(handle);
        // Line count and current sum per part, used for the proportions and to find the last line.
        dsPlan.add("select PartCode_,count(*) as Count_,sum(Num_) as Num_ from %s", "TranC2B");
        dsPlan.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", tbNo)
                .in("PartCode_", partList).build();
        dsPlan.add("group by PartCode_");
        dsPlan.openReadonly();

        // The lock key is corporation and document number, so concurrent changes to the same
        // document wait up to 3000 ms and then fail.
        String key = String.join(".", handle.getCorpNo(), tbNo);
        try (Locker lock = new Locker(Tranc2hEntity.class.getSimpleName(), key);
             Transaction tx = new Transaction(handle)) {
            if (!lock.requestLock("advanceRollback", 3000))
                throw new WorkingException("网络异常，请重新操作");

            //查询明细
            MysqlQuery query3 = new MysqlQuery(handle);
            query3.add("select * from %s", "TranC2B");
            query3.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo)
                    .in("PartCode_", partList).build();
            query3.open();
            int count;
            double endNum, num, cenNum;
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                // dsPlan.locate also makes this part's count and sum the current values used
                // below.
                DataValidateException.stopRun(String.format("找不到%s单号为%s 料号%s 的数据", text, tbNo, partCode),
                        !dsPlan.locate("PartCode_", partCode));
                endNum = 0;
                num = 0;
                count = 1;
                query3.first();
                while (query3.fetch()) {
                    if (partCode.equals(query3.getString("PartCode_"))) {
                        // An effective line stops the whole update.
                        if (query3.getBoolean("Final_")) {
                            throw new DataValidateException(String.format("当前领料单 %s 已生效，不允许进行此操作！", tbNo));
                        }

                        query3.edit();
                        // Share = line / part total × new total, to two decimals; with a current
                        // sum of 0 the share stays 0 and the last line takes everything.
                        if (dsPlan.getDouble("Num_") != 0)
                            num = Utils.roundTo((query3.getDouble("Num_") / dsPlan.getDouble("Num_") * dataIn.getDouble("Num_")), -2);

                        cenNum = Utils.roundTo(endNum + num, -4);

                        if (count < dsPlan.getInt("Count_")) {
                            if (cenNum < dataIn.getDouble("Num_")) {
                                query3.setValue("Num_", num);
                                endNum = cenNum;
                                count++;
                            } else {
                                // Once the running sum reaches the new total, this line takes the
                                // remainder and any later lines get 0.
                                query3.setValue("Num_", dataIn.getDouble("Num_") - endNum);
                                endNum = dataIn.getDouble("Num_");
                            }
                        } else {
                            query3.setValue("Num_", dataIn.getDouble("Num_") - endNum);
                            endNum = dataIn.getDouble("Num_");
                        }

                        query3.setValue("Num1_", query3.getDouble("Num_") / query3.getDouble("Rate1_"));
                        query3.setValue("OriAmount_", Utils.roundTo(query3.getDouble("OriUP_") * query3.getDouble("Num_"), -2));
                        // The input remark replaces the remark of every line of the part.
                        query3.setValue("Remark_", dataIn.getString("Remark_"));
                        query3.post();
                    }
                }
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /*
     * 修改仓别
     * */
    public DataSet updateCWCode(IHandle handle, DataSet dataIn) throws
            ServiceException, DataException {
        // Moves each listed document, header and every line, to a new warehouse in one transaction
        // and refreshes each line's stock figure from the new warehouse.
        try (Transaction tx = new Transaction(handle)) {
            String newCWcode = dataIn.head().getString("newCWCode");
            DataValidateException.stopRun("修改的仓别不能为空", Utils.isEmpty(newCWcode));

            //新仓库数量
            MysqlQuery stock = new MysqlQuery(handle);
            // This month's stock of all parts in the new warehouse is loaded once and searched per
            // line.
            stock.add("select Stock_,PartCode_ from %s", "StockNum");
            stock.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .eq("YM_", new Datetime().getYearMonth())
                    .eq("CWCode_", newCWcode).build();
            stock.openReadonly();

            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // A listed number with no header throws and ends the transaction without commit.
                OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

                //领退料单头
                cdsTranH.edit();
                cdsTranH.setValue("WHCode_", newCWcode);
                cdsTranH.post();

                //领退料单体
                while (cdsTranB.fetch()) {
                    cdsTranB.edit();
                    // A part without a stock row in the new warehouse shows stock 0.
                    if (stock.locate("PartCode_", cdsTranB.getString("PartCode_")))
                        cdsTranB.setValue("CurStock_", stock.getDouble("Stock_"));
                    else
                        cdsTranB.setValue("CurStock_", 0);
                    cdsTranB.setValue("CWCode_", newCWcode);
                    cdsTranB.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /*
     * 合并领料单
     * */
    public DataSet mergeBA(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Merges the listed requisitions into the first one in one transaction: each later
        // document's lines are added to or appended after the first document's lines, and the
        // later document is voided.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery mergeB = new MysqlQuery(handle);
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            String mergeTBNo = "";

            //领料单
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                DataValidateException.stopRun("领料单号不能为空！", Utils.isEmpty(tbNo));
                //第一个领料单为合并单头
                if (dataIn.recNo() == 1) {
                    mergeTBNo = tbNo;
                    continue;
                }

                //合并明细
                mergeB.clear();
                mergeB.add("select * from %s", "TranC2B");
                mergeB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", mergeTBNo).build();
                // The target's lines are reloaded in descending It_ for each source, so the first
                // row gives the highest line number and new lines continue after it.
                mergeB.add("order by It_ desc");
                mergeB.open();
                DataValidateException.stopRun(String.format("领料单号 %s 的单身数据为空！", mergeTBNo), mergeB.eof());
                int maxIt = mergeB.getInt("It_") + 1;
                OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
                while (cdsTranB.fetch()) {
                    String partCode = cdsTranB.getString("PartCode_");
                    String ordNo = cdsTranB.getString("OrdNo_");
                    String it = cdsTranB.getString("It_");
                    // A source line matching on part, order and line number adds its quantity;
                    // packing quantity is recomputed to four decimals and the amount from the
                    // target line's price.
                    if (mergeB.locate("PartCode_;OrdNo_;It_", partCode, ordNo, it)) {
                        mergeB.edit();
                        mergeB.setValue("Num_", mergeB.getDouble("Num_") + cdsTranB.getDouble("Num_"));
                        mergeB.setValue("Num1_", Utils.roundTo(mergeB.getDouble("Num_") / mergeB.getDouble("Rate1_"), -4));
                        mergeB.setValue("OriAmount_", mergeB.getDouble("Num_") * mergeB.getDouble("OriUP_"));
                        mergeB.post();
                    } else {
                        mergeB.append();
                        // Unmatched lines are copied whole, renamed to the target and numbered
                        // from maxIt upward.
                        mergeB.copyRecord(cdsTranB.current(), cdsTranB.fields());
                        mergeB.setValue("TBNo_", mergeTBNo);
                        mergeB.setValue("It_", maxIt);
                        mergeB.post();
                        ++maxIt;
                    }
                }

                cdsTranH.edit();
                // The merged source document becomes void, recording who merged it and when.
                cdsTranH.setValue("Status_", -1);
                cdsTranH.setValue("SyncStatus_", 0);
                // 合并领料单，记录修改人
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
            }
            DataSet data = new DataSet();
            // The target number is returned in the output header.
            data.head().setValue("tbNo", mergeTBNo);
            tx.commit();
            return data.setState(1);
        }
    }

    /*
     * 批次管理 未扫描批次料号
     * @param handle
     * @param headIn
     * @return
     * @throws ServiceException
     */
    public DataSet notScanLotNo(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // Lists each lot-managed part of a requisition once, with its first line's description and
        // warehouse.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("领料单号不能为空！", Utils.isEmpty(tbNo));
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select b.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_");
        cdsTranB.add("from %s b", "TranC2B");
        cdsTranB.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .eq("p.UseLotNumber_", true).build();
        cdsTranB.add("group by b.PartCode_");
        cdsTranB.openReadonly();
        return cdsTranB.setState(1);
    }

    /*
     * 批次管理 已扫描批次料号
     * @param handle
     * @param headIn
     * @return
     * @throws ServiceException
     */
    public DataSet scanLotNo(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // Lists scanned lot quantities of a requisition per part, lot and warehouse, optionally
        // for one part, with each lot's remaining stock and a length derived from the part volume.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("领料单号不能为空！", Utils.isEmpty(tbNo));
        //查询领料单扫描批次数据
        MysqlQuery detail = new MysqlQuery(handle);
        detail.add("select p.Desc_,p.Spec_,p.Unit_,b.LotNo_,");
        detail.add("b.PartCode_,b.CWCode_,sum(b.Num_) as Num_,p.Volume_");
        detail.add("from %s b", "t_lotno_detail");
        detail.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        SqlWhere where = detail.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        // 料号为可选筛选条件
        if (headIn.hasValue("PartCode_"))
            where.eq("b.PartCode_", headIn.getString("PartCode_"));
        where.eq("b.TBNo_", tbNo).eq("p.UseLotNumber_", true);
        where.build();
        detail.add("group by b.PartCode_,b.LotNo_,b.CWCode_");
        detail.openReadonly();

        //查询库存
        List<String> lotNos = detail.records().stream().map(m -> m.getString("LotNo_"))
                .distinct().collect(Collectors.toList());
        MysqlQuery stock = null;
        if (!Utils.isEmpty(lotNos)) {
            stock = new MysqlQuery(handle);
            // Lot stock sums effective details, counting Type_ 0 as incoming and every other type
            // as outgoing: 100 in and 30 out give 70.
            stock.add("select LotNo_,PartCode_,CWCode_," +
                    "sum(case when Type_=0 then Num_ else -Num_ end) as Stock");
            stock.add("from %s", "t_lotno_detail");
            stock.addWhere().eq("CorpNo_", this.getCorpNo()).in("LotNo_", lotNos).eq("Final_", true).build();
            stock.add("group by PartCode_,LotNo_,CWCode_");
            stock.openReadonly();
        }
        while (detail.fetch()) {
            if (stock != null && stock.locate("LotNo_;PartCode_;CWCode_", detail.getString("LotNo_"),
                    detail.getString("PartCode_"), detail.getString("CWCode_"))) {
                detail.setValue("Stock", stock.getDouble("Stock"));
                // Length = stock ÷ Volume_ to two decimals and is left unset for volume 0: stock
                // 250 and volume 50 give 5.
                if (detail.getDouble("Volume_") != 0) {
                    detail.setValue("length", Utils.roundTo(
                            stock.getDouble("Stock") / detail.getDouble("Volume_"), -2));
                }
            }
        }
        return detail.setState(1);
    }

    public DataSet appendLotNoDetail(IHandle handle, DataSet dataSet) throws ServiceException, DataException {
        // Assigns one lot to listed parts of a draft requisition: each row writes the lot on all
        // lines of its part, saves a lot detail from its source and quantity, then redistributes
        // the part's line quantities.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataSet.head();
            String tbNo = headIn.getString("TBNo_");
            String cwCode = headIn.getString("CWCode_");
            String lotNo = headIn.getString("LotNo_");
            DataValidateException.stopRun("领料单号不能为空！", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("仓别不能为空！", Utils.isEmpty(cwCode));
            DataValidateException.stopRun("批号不能为空！", Utils.isEmpty(lotNo));

            //查询单头信息
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            cdsTranH.add("select Status_,TBDate_ from %s", "TranC2H");
            cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            cdsTranH.openReadonly();
            DataValidateException.stopRun("领料单号不存在！", cdsTranH.eof());
            // Only drafts accept lot assignment.
            if (cdsTranH.getInt("Status_") != 0) {
                throw new DataValidateException(String.format("当前领料单 %s 不是草稿状态，不允许进行此操作！", tbNo));
            }

            //遍历明细，将批号写入领料单身
            while (dataSet.fetch()) {
                String partCode = dataSet.getString("PartCode_");
                String srcNo = dataSet.getString("SrcNo_");
                double num = dataSet.getDouble("Num_");
                DataValidateException.stopRun("来源单号不能为空！", Utils.isEmpty(srcNo));
                DataValidateException.stopRun("料号不能为空！", Utils.isEmpty(partCode));
                //查询料号是否存在
                MysqlQuery mq = new MysqlQuery(handle);
                mq.add("select * from %s", "TranC2B");
                mq.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
                mq.open();
                DataValidateException.stopRun(String.format("领料单号 %s 不存在料号 %s！", tbNo, partCode), mq.eof());
                while (mq.fetch()) {
                    //写入批号字段
                    mq.edit();
                    mq.setValue("LotNo_", lotNo);
                    mq.post();
                }
                //保存批号明细
                ILotNoImpl bean = Application.getBean(handle, "lotNo_" + TBType.BA.name());
                // The lot detail is saved through the BA lot bean with the document date.
                bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), partCode, num, cwCode, srcNo);
                //更新已选批号数量
                updateLotNoNum(handle, tbNo, partCode);
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Updates the quantities of selected lot details of a requisition in one transaction and then
     * recalculates the line quantities of every part touched.
     */
    public DataSet saveLotNoDetail(IHandle handle, DataSet dataIn) throws ServiceException, DataQueryException, DataValidateException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            boolean choose = false;
            // Without choose, the requested quantity must not exceed the lot stock given in the
            // input, and each source contributes only its unused quantity; with choose, each
            // source contributes up to its full quantity.
            if (dataIn.head().hasValue("choose")) {
                choose = dataIn.head().getBoolean("choose");
            }
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String lotNo = dataIn.getString("LotNo_");
                String cwCode = dataIn.getString("CWCode_");
                double num = dataIn.getDouble("Num_");
                EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(handle, LotNoDetailEntity.class,
                        (Consumer<SqlWhere>) where -> {
                    where.eq("PartCode_", partCode);
                    where.eq("LotNo_", lotNo);
                    where.eq("TBNo_", tbNo);
                    where.eq("CWCode_", cwCode);
                }).isEmptyThrow(() -> new DataQueryException("找不到批号明细，无法修改！"));

                if (!choose && dataIn.getDouble("Stock") < num) {
                    throw new DataValidateException(String.format("修改数量大于批号 %s 的批号库存，无法修改", lotNo));
                }
                for (LotNoDetailEntity item : entityMany) {
                    EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(handle, LotNoDetailEntity.class, where -> {
                        where.eq("PartCode_", partCode);
                        where.eq("LotNo_", lotNo);
                        where.eq("TBNo_", item.getSrcNo_());
                        where.eq("CWCode_", cwCode);
                        where.eq("Final_", true);
                    }).isEmptyThrow(() -> new DataQueryException("找不到批号明细，无法修改！"));
                    // Example: asking 10 when the first source can give 6 sets that detail to 6
                    // and carries 4 on; the next detail takes 4, and any after that get 0.
                    if (choose) {
                        if (num > entityOne.get().getNum_()) {
                            item.setNum_(entityOne.get().getNum_());
                            num = Utils.roundTo(num - entityOne.get().getNum_(), -4);
                        } else {
                            item.setNum_(num);
                            num = 0;
                        }
                    } else {
                        // Available = source quantity minus used quantity, to four decimals.
                        double outNum = Utils.roundTo(entityOne.get().getNum_() - entityOne.get().getUsedNum_(), -4);
                        if (num > outNum) {
                            item.setNum_(outNum);
                            num = Utils.roundTo(num - outNum, -4);
                        } else {
                            item.setNum_(num);
                            num = 0;
                        }
                    }
                    item.post();
                }
            }
            //按料号重新计算领料数量
            dataIn.first();
            DataSet dataSet = new DataSet();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                if (!dataSet.locate("PartCode_", partCode)) {
                    //更新已选批号数量
                    updateLotNoNum(handle, tbNo, partCode);
                    dataSet.append();
                    dataSet.setValue("PartCode_", partCode);
                }
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Deletes one lot's details for a part, document and warehouse, then sets the part's lines to
     * the lot of the first remaining detail or to "" when none remain, and recalculates their
     * quantities.
     */
    public DataSet workDeleteLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        try (Transaction tx = new Transaction(handle)) {
            String partCode = headIn.getString("PartCode_");
            String lotNo = headIn.getString("LotNo_");
            String tbNo = headIn.getString("TBNo_");
            String cwCode = headIn.getString("CWCode_");
            DataValidateException.stopRun("商品编号不能为空！", Utils.isEmpty(partCode));
            DataValidateException.stopRun("批号不能为空！", Utils.isEmpty(lotNo));
            DataValidateException.stopRun("单号不能为空！", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("仓别不能为空！", Utils.isEmpty(cwCode));
            //删除指定批号的明细
            EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(handle, LotNoDetailEntity.class,
                    (Consumer<SqlWhere>) where -> {
                where.eq("PartCode_", partCode);
                where.eq("TBNo_", tbNo);
                where.eq("CWCode_", cwCode);
            });
            List<LotNoDetailEntity> lotNoEntity = new ArrayList<>();
            // Details are filtered in memory by lot, since the query loaded every lot of the part.
            for (LotNoDetailEntity item : entityMany) {
                if (lotNo.equals(item.getLotNo_())) {
                    lotNoEntity.add(item);
                }
            }
            entityMany.deleteAll(lotNoEntity);
            //回写领料单身批号
            EntityMany<Tranc2bEntity> entityBA = EntityMany.open(handle, Tranc2bEntity.class,
                    (Consumer<SqlWhere>) where -> {
                where.eq("TBNo_", tbNo);
                where.eq("PartCode_", partCode);
            }).isEmptyThrow(() -> new DataQueryException(String.format("领料单 %s 中不存在材料 %s", tbNo, partCode)));

            for (Tranc2bEntity item : entityBA) {
                if (entityMany.isEmpty()) {
                    item.setLotNo_("");
                } else {
                    item.setLotNo_(entityMany.get(0).getLotNo_());
                }
                item.post();
            }
            //更新已选批号数量
            updateLotNoNum(handle, tbNo, partCode);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Spreads the part's lot-detail total over its lines in proportion to each line's quantity;
     * the last line takes the remainder and any effective line stops the update.
     */
    private void updateLotNoNum(IHandle handle, String tbNo, String partCode) throws DataValidateException {
        //查询领料用料明细数量
        MysqlQuery detail = new MysqlQuery(handle);
        detail.add("select sum(Num_) as Num_ from %s", "t_lotno_detail");
        detail.add("where CorpNo_='%s' and PartCode_='%s'", this.getCorpNo(), partCode);
        detail.add("and TBNo_='%s'", tbNo);
        detail.open();
        //查询同一个领料单下相同料号的数量
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "TranC2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
        cdsTranB.open();
        double total = 0;
        while (cdsTranB.fetch()) {
            total += cdsTranB.getDouble("Num_");
        }
        cdsTranB.first();
        double endNum = 0;
        double num = 0;
        while (cdsTranB.fetch()) {
            // Share = line / line total × detail total, to two decimals; a line total of 0 leaves
            // the share at 0, so the last line gets everything.
            if (total != 0) {
                //不同数量占总量的比例 * 领料用料明细数量
                num = Utils.roundTo(cdsTranB.getDouble("Num_") / total * detail.getDouble("Num_"), -2);
            }
            if (cdsTranB.getBoolean("Final_")) {
                throw new DataValidateException(String.format("当前领料单 %s 已生效，不允许进行此操作！", tbNo));
            }
            cdsTranB.edit();
            //不是最后一笔，更新数量
            if (cdsTranB.recNo() < cdsTranB.size()) {
                cdsTranB.setValue("Num_", num);
                endNum += num;
            } else {
                cdsTranB.setValue("Num_", detail.getDouble("Num_") - endNum);
            }
            //更新其他数量，金额
            cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
            // Amount is recalculated without rounding here, unlike updateNumber.
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
            cdsTranB.post();
        }
    }

    /**
     * Returns the effective incoming records of a scanned lot that still have quantity to issue,
     * across parts that use lots and are not of Used_ 2; a draft type-1 record of this document
     * for the lot means it was already added and throws.
     */
    public DataSet downloadLotNo(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        //扫描的批号
        String lotNo = headIn.getString("LotNo_");
        //单号
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("批号不能为空!", Utils.isEmpty(lotNo));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.Final_,d.LotNo_,d.Type_,d.TBNo_,d.PartCode_,d.CWCode_,d.Num_-d.UsedNum_ as OutNum_");
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        ds.add("where d.CorpNo_='%s' and d.LotNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(), lotNo);
        ds.add("and p.Used_<>2");
        ds.openReadonly();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            if (ds.locate("TBNo_;LotNo_;Type_;PartCode_;Final_", tbNo,
                    lotNo, 1, partCode, false)) {
                throw new DataValidateException("该商品批号已添加");
            }
            //只保留Type_为0、已生效且仍有可出库数量的该批号记录
            if (ds.getInt("Type_") == 0 && ds.getBoolean("Final_") &&
                    ds.getDouble("OutNum_") != 0 && lotNo.equals(ds.getString("LotNo_"))) {
                continue;
            }
            ds.delete();
        }
        return ds.setState(1);
    }

    /**
     * Returns the draft requisition lines of a work plan dated from the first day of last month to
     * the end of this month: during March, from February 1 to March 31.
     */
    public DataSet workPlanDetailBA(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        String wpNo = dataIn.head().getString("wpNo");
        DataValidateException.stopRun("派工单号不能为空", Utils.isEmpty(wpNo));
        FastDate now = new FastDate();
        MysqlQuery workPlan = new MysqlQuery(handle);
        workPlan.add("select b.*,h.WHCode_,p.UseLotNumber_ from %s b", "TranC2B");
        workPlan.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranC2H");
        workPlan.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_",
                "PartInfo");
        workPlan.add("where b.CorpNo_='%s' and b.WKNo_='%s' and h.Status_=0", handle.getCorpNo(), wpNo);
        workPlan.add("and h.TBDate_ between '%s' and '%s'",
                now.toMonthBof().inc(Datetime.DateType.Month,
                -1), now.toMonthEof());
        workPlan.openReadonly();
        // No matching draft line throws.
        DataValidateException.stopRun("扫描的派工单号没有草稿领料明细", workPlan.eof());
        return workPlan.setState(1);
    }

    /**
     * Sets quantities on draft requisition lines named as "document-line", recomputing packing
     * quantity and amount and copying the remark.
     */
    public DataSet saveWorkDetailBA(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        while (dataIn.fetch()) {
            String[] arr = dataIn.getString("TBNo_").split("-");
            double num = dataIn.getDouble("Num_");
            DataValidateException.stopRun("单号为空", Utils.isEmpty(arr[0]));
            DataValidateException.stopRun("单序为空", arr.length < 2 || Utils.isEmpty(arr[1]));

            EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, arr[0])
                    .isEmptyThrow(() -> new DataQueryException(String.format("找不到单号为 %s 的单据!", arr[0])));
            EntityOne<Tranc2bEntity> entityB = EntityOne.open(handle, Tranc2bEntity.class, arr[0], arr[1])
                    .isEmptyThrow(() -> new DataQueryException(String.format("找不到单号为 %s 单序 %s 的领料明细!", arr[0], arr[1])));
            DataValidateException.stopRun(String.format("单号 %s 的单据不是草稿状态，无法修改！", arr[0]),
                    entityH.get().getStatus_().intValue() != 0);
            entityB.update(item -> {
                item.setNum_(num);
                // Rate 0 makes the packing quantity equal to the quantity.
                item.setNum1_(item.getRate1_() == 0 ? item.getNum_() : item.getNum_() / item.getRate1_());
                item.setOriAmount_(item.getNum_() * item.getOriUP_());
                item.setRemark_(dataIn.getString("Remark_"));
            });
        }
        return new DataSet().setState(1);
    }

    /**
     * Adds lots to one part of a draft requisition: each input lot gets one detail per source
     * found, then the part's lines receive a lot number and are redistributed.
     */
    public DataSet workAppendLotNoBA(IHandle handle, DataSet dataIn) throws DataException, ServiceException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            String tbNo = headIn.getString("TBNo_");
            String partCode = headIn.getString("PartCode_");
            String cwCode = headIn.getString("CWCode_");
            DataValidateException.stopRun("领料单号不能为空", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("料号不能为空", Utils.isEmpty(partCode));
            DataValidateException.stopRun("仓别不能为空", Utils.isEmpty(cwCode));

            // The lot bean is chosen from the first two characters of the document number, so
            // returns and requisitions use their own bean.
            String tb = tbNo.substring(0, 2);
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select TBDate_ from %s", "TranC2H");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            ds.openReadonly();
            DataValidateException.stopRun(String.format("领料单 %s 不存在！", tbNo), ds.eof());

            ILotNoImpl bean = Application.getBean(handle, "lotNo_" + tb);
            while (dataIn.fetch()) {
                String lotNo = dataIn.getString("LotNo_");
                DataValidateException.stopRun("批号不能为空", Utils.isEmpty(lotNo));
                DataRow dataRow = new DataRow();
                dataRow.setValue("PartCode_", partCode);
                dataRow.setValue("LotNo_", lotNo);
                dataRow.setValue("CWCode_", cwCode);
                DataSet data = SvrLotNo.searchSrcNo(this, dataRow);

                while (data.fetch()) {
                    // Each source's full quantity is saved as a detail for this document.
                    bean.save(tbNo, lotNo, ds.getFastDate("TBDate_"), partCode, data.getDouble("Num_"), cwCode, data.getString("TBNo_"));
                }
            }
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select * from %s", "TranC2B");
            mq.add("where CorpNo_='%s' and PartCode_='%s' and TBNo_='%s'", handle.getCorpNo(), partCode, tbNo);
            mq.open();
            DataValidateException.stopRun(String.format("领料单号 %s 料号 %s 的材料不存在！", tbNo, partCode), mq.eof());
            while (mq.fetch()) {
                //写入批号字段
                mq.edit();
                mq.setValue("LotNo_", dataIn.getString("LotNo_"));
                mq.post();
            }
            // Line quantities become the new total of the part's lot details.
            updateLotNoNum(handle, tbNo, partCode);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 批量审核领料单
     *
     * @param dataIn 要审核的领料单号列表
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Confirms or cancels many documents in one transaction; duplicate numbers in the input
        // are processed once, and U9 sync runs afterwards only when the last processed document
        // returned true.
        DataValidateException.stopRun("没有可生效的领料单！", dataIn.eof());
        boolean result = false;
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery headData = new MysqlQuery(handle);
            MysqlQuery bodyData = new MysqlQuery(handle);

            //避免头表被多次查询，dataSet存放已经查询的tbNo号
            DataSet dataSet = new DataSet();
            // Status "0" cancels; any other or missing value confirms.
            String status = dataIn.head().getString("status");

            //循环审核
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // Numbers already processed are skipped.
                if (dataSet.locate("TBNo_", tbNo)) {
                    continue;
                }

                // 打开主档
                headData.clear();
                headData.add("select * from %s", "TranC2H");
                SqlWhere where = headData.addWhere();
                where.eq("CorpNo_", getCorpNo());
                where.eq("TBNo_", tbNo);
                where.build();
                headData.open();
                if (headData.eof())
                    throw new DataQueryException(tbNo);

                // For corporations 222019 and 224023 the document date becomes today before the
                // transition; the status method reloads the header and sees the new date.
                if (("222019".equals(handle.getCorpNo())
                        || "224023".equals(handle.getCorpNo()))) {
                    headData.edit();
                    headData.setValue("TBDate_", new FastDate()); //审核时记录审核日期
                    headData.post();
                }

                if (dataIn.head().hasValue("status") && "0".equals(status)) {
                    result = UpdateStatus0(headData, bodyData, tbNo);
                } else {
                    result = UpdateStatus1(headData, bodyData, tbNo);
                }
                dataSet.append();
                dataSet.setValue("TBNo_", tbNo);
            }

            // 提交事务
            tx.commit();
        }
        // 修改U9库存
        if (result) {
            Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
            if (pluginsOne.isPresent()) {
                dataIn.first();
                // Each distinct document is reloaded after the commit and synced to U9 with the
                // requested direction.
                List<String> tbNos = dataIn.records().stream().map(m -> m.getString("TBNo_")).distinct().toList();
                for (String tbNo : tbNos) {
                    MysqlQuery headData = new MysqlQuery(handle);
                    MysqlQuery bodyData = new MysqlQuery(handle);
                    OpenTranDetail(headData, bodyData, tbNo, false);
                    pluginsOne.get().syncToU9BA(handle, tbNo, "0".equals(dataIn.head().getString("status")) ? 0 : 1, bodyData);
                }

            }

        }
        return new DataSet().setState(1);
    }

    /**
     * 按子表拆单
     */
    public boolean splitBADetail() throws ServiceException, UserNotFindException, DataException {
        // Splits selected lines of a draft requisition into a new document numbered from
        // getNewTBNo: each selected line keeps the rest of its quantity and a copy takes the input
        // quantity, all in one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");

            EntityOne<Tranc2hEntity> entityH = EntityOne.open(this, Tranc2hEntity.class, tbNo).isEmptyThrow(() -> new DataQueryException("找不到单据编号：" + tbNo));
            EntityMany<Tranc2bEntity> entityB = EntityMany.open(this, Tranc2bEntity.class, tbNo);
            // Only drafts can be split.
            if (entityH.get().getStatus_() != 0) {
                throw new DataValidateException(String.format("领料单 %s 不是草稿状态，无法拆单！", tbNo));
            }

            DataSet newData = new DataSet();
            newData.head().copyValues(entityH.dataSet().current());

            // 拆分子表
            String newTBNo = getNewTBNo(tbNo);
            newData.head().setValue("TBNo_", newTBNo);
            // The old remark is kept when present, otherwise the input remark is used.
            newData.head().setValue("Remark_", newData.head().hasValue("Remark_") ? newData.head().getString("Remark_") : remark);

            List<Tranc2bEntity> list = new ArrayList<>();
            for (Tranc2bEntity item : entityB) {
                if (dataIn.locate("It_", item.getIt_())) {
                    DataRow dataRow = new DataRow().loadFromEntity(item);
                    dataRow.setValue("TBNo_", newTBNo);
                    // 拆分单据
                    double newNum = dataIn.getDouble("Num_");
                    double oldNum = item.getNum_();
                    double newNum1 = dataIn.getDouble("Num1_");
                    double oldNum1 = item.getNum1_();
                    // The split quantity may equal the old quantity, which leaves the old line at
                    // 0: old 10 with input 4 leaves 6 and creates 4.
                    if (newNum > oldNum) {
                        throw new DataQueryException("拆分数量必须小于原领料单数量");
                    }
                    newNum = oldNum - newNum;
                    newNum1 = oldNum1 - newNum1;
                    item.setNum_(newNum);
                    item.setNum1_(newNum1);
                    dataRow.setValue("Num_", dataIn.getDouble("Num_"));
                    dataRow.setValue("Num1_", dataIn.getDouble("Num1_"));
                    // The copy keeps the old line's other fields, including the amount.
                    list.add(dataRow.asEntity(Tranc2bEntity.class));
                    entityB.post(item);
                }
            }
            entityB.insert(list);
            // 重新给子表 It_ 赋值
            EntityMany<Tranc2bEntity> entityNewB = EntityMany.open(this, Tranc2bEntity.class, newTBNo);
            entityNewB.forEach(item -> {
                if (item.findRecNo() != item.getIt_()) {
                    item.setIt_(item.findRecNo());
                    item.post();
                }
            });
            // 数量及金额
            double TNum = entityNewB.stream().mapToDouble(item -> item.getNum_()).sum();
            double TOriAmount = entityNewB.stream().mapToDouble(item -> item.getOriAmount_()).sum();
            newData.head().setValue("TNum_", TNum);
            newData.head().setValue("TOriAmount_", TOriAmount);
            // 添加主表
            TAppTranBA obj = Application.getBean(this, TAppTranBA.class);
            obj.dataIn().head().copyValues(newData.head());
            // A fresh bean inserts the new header from the copied values.
            obj.appendH();
            dataOut().head().setValue("TBNo_", newTBNo);
            // 提交事务
            tx.commit();
        }
        return true;
    }

    // 追加领料单主表
    public boolean appendH() {
        // Inserts a draft header for TBNo_ only when none exists; an existing header is left
        // untouched.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String tb = headIn.getString("TB_");
        // CostCorpNo_ comes from the input, or from the corporation this one belongs to.
        String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(this);

        EntityOne<Tranc2hEntity> loadOne = EntityOne.open(this, Tranc2hEntity.class, tbNo);
        loadOne.orElseInsert(item -> {
            item.setID_(Utils.newGuid());
            item.setCorpNo_(this.getCorpNo());
            item.setTB_(tb);
            item.setTBNo_(tbNo);
            // The input date is used when the field exists, otherwise today.
            item.setTBDate_(headIn.exists("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            item.setPayType_(headIn.getInt("PayType_"));
            item.setTOriAmount_(headIn.getDouble("TOriAmount_"));
            item.setTax_(headIn.getDouble("Tax_"));
            item.setDeptCode_(headIn.getString("DeptCode_"));
            item.setTNum_(headIn.getDouble("TNum_"));
            item.setManageNo_(headIn.getString("ManageNo_"));
            item.setSalesCode_(headIn.getString("SalesCode_"));
            item.setRemark_(headIn.getString("Remark_"));
            item.setCurrency_(headIn.getString("Currency_"));
            item.setExRate_(headIn.getDouble("ExRate_"));
            item.setStatus_(0);
            item.setFinal_(false);
            item.setUpdateUser_(this.getUserCode());
            item.setUpdateDate_(new Datetime());
            item.setAppUser_(this.getUserCode());
            item.setAppDate_(new Datetime());
            item.setUpdateKey_(Utils.newGuid());
            item.setWHCode_(headIn.getString("WHCode_"));
            item.setCostCorpNo_(corpCode);
        });
        return true;
    }

    /**
     * 重新获取新的领料单号|旧单号-1 |
     */
    private String getNewTBNo(String tbNo) throws DataQueryException {
        // Finds the newest document, by UID_, whose number starts with the base part before the
        // first "-", and returns the next suffix: with BA01-2 newest it gives BA01-3, and with no
        // suffix BA01-1.
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "TranC2H");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.like("TBNo_", tbNo.split("-")[0], SqlWhere.LinkOptionEnum.Right);
        where.build();
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof())
            throw new DataQueryException("找不到单据编号：" + tbNo);
        String[] arr = ds.getString("TBNo_").split("-");
        if (arr.length > 1) {
            // A non-numeric suffix makes parseInt throw NumberFormatException.
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        }
        return tbNo + "-1";
    }

    /**
     * Exports requisition lines matching header filters, filled with header fields, order
     * descriptions and department and receive/dispatch names in place of their codes.
     */
    public DataSet searchExportData(IHandle handle, DataRow headIn) {
        MysqlQuery cdsTmpH = new MysqlQuery(handle);
        cdsTmpH.add("select TBNo_,TBDate_,DeptCode_,RDCode_,ManageNo_,Remark_");
        cdsTmpH.add("from %s", "TranC2H");
        SqlWhere where = cdsTmpH.addWhere();
        where.eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("DeptCode_")) {
            where.eq("DeptCode_", headIn.getString("DeptCode_")); //领料部门
        }
        if (headIn.hasValue("TB_")) {
            where.eq("TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("TBNo_")) {
            where.like("TBNo_", headIn.getString("TBNo_"), SqlWhere.LinkOptionEnum.All);            //条件模糊搜索
        }
        // Without ShowAllCus users see only documents they created; with it, an AppUser_ filter
        // may be passed.
        if (!ShowAllCus.isOn(handle)) {
            where.eq("AppUser_", handle.getUserCode());
        } else if (headIn.hasValue("AppUser_")) {
            where.eq("AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("UpdateUser_")) {
            where.eq("UpdateUser_", headIn.getString("UpdateUser_"));
        }
        if (headIn.hasValue("Status_")) {
            // Status above -2 filters exactly; -2 or lower selects every document that is not
            // void.
            if (headIn.getInt("Status_") > -2) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else {
                where.gt("Status_", -1);
            }
        }
        if (headIn.hasValue("TBDate_From")) {
            where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("WHCode_")) {
            where.eq("WHCode_", headIn.getString("WHCode_"));
        }
        Variant ADay = new Variant();
        // With history hiding on, documents older than the configured number of days are left out.
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            String searchADay = new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString();
            where.gte("TBDate_", searchADay);
        }
        if (headIn.hasValue("ManageNo_")) {
            where.like("ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            cdsTmpH.setMaximum(headIn.getInt("MaxRecord_"));
        }
        cdsTmpH.add("order by TBNo_,TBDate_");
        cdsTmpH.openReadonly();

        Set<String> tbNos = cdsTmpH.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toSet());

        // No matching header returns an empty OK result.
        if (Utils.isEmpty(tbNos))
            return new DataSet().setOk();

        MysqlQuery query4 = new MysqlQuery(handle);
        query4.add("select TBNo_,It_,PartCode_,Desc_,OriUP_,Spec_,Unit_,Num_,OrdNo_,OrdIt_,Remark_ as BRemark_");
        query4.add("from %s", "TranC2B");
        where = query4.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        // 主表结果
        where.in("TBNo_", tbNos);
        // 从表结果
        if (headIn.hasValue("WKNo_")) {
            where.like("WKNo_", headIn.getString("WKNo_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query4.openReadonly();
        // 没有从表数据时不再拼接订单查询条件
        if (query4.eof())
            return query4.setOk();

        /*
            填充主表数据，字段：
            - TBDate_   领料日期
            - DeptCode_ 领料部门
            - RDCode_   收发类别
            - ManageNo_ 领料人员
            - Remark_   领料备注
        */
        query4.first();
        while (query4.fetch()) {
            if (cdsTmpH.locate("TBNo_", query4.getString("TBNo_"))) {
                query4.setValue("TBDate_", cdsTmpH.getString("TBDate_"));
                query4.setValue("DeptCode_", cdsTmpH.getString("DeptCode_"));
                query4.setValue("RDCode_", cdsTmpH.getString("RDCode_"));
                query4.setValue("ManageNo_", cdsTmpH.getString("ManageNo_"));
                query4.setValue("Remark_", cdsTmpH.getString("Remark_"));
            }
        }

        // Lines are sorted by number and date after the header fields are filled.
        query4.setSort("TBNo_", "TBDate_"); //按单号、领料日期排序

        MysqlQuery ordQuery = new MysqlQuery(handle);
        ordQuery.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,h.ManageNo_ from %s h", "OrdH");
        ordQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ordQuery.add("where h.CorpNo_=%s and (", getCorpNo());
        query4.first();
        while (query4.fetch()) {
            // One condition per line is joined with "or", so the order query returns only the
            // order lines actually referenced.
            if (query4.recNo() != 1) ordQuery.add("or");
            ordQuery.add("(b.TBNo_='%s' and b.It_='%s')", query4.getString("OrdNo_"), query4.getInt("OrdIt_"));
        }
        ordQuery.add(")").openReadonly();

        BatchCache<DeptEntity> deptCache = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<ReceiveDispatchEntity> rdCache = EntityQuery.findBatch(handle, ReceiveDispatchEntity.class);

        // 处理 query4 中每条数据
        boolean showInUP = ShowInUP.val(this) != TUserUPControl.upHide.ordinal();
        query4.first();
        while (query4.fetch()) {
            // 查询订单数据添加到查询结果中
            /*
                填充从表数据，字段：
                - OrdDesc_品名规格
                - OrdSpec_品名规格
                - OrdManageNo_责任人员
                - DeptCode_领料部门
                - RDCode_收发类别
            */
            if (ordQuery.locate("TBNo_;It_", query4.getString("OrdNo_"), query4.getString("OrdIt_"))) {
                query4.setValue("OrdDesc_", ordQuery.getString("Desc_"));
                query4.setValue("OrdSpec_", ordQuery.getString("Spec_"));
                query4.setValue("OrdManageNo_", ordQuery.getString("ManageNo_"));
            }
            String deptCode = query4.getString("DeptCode_");
            // The department and receive/dispatch codes are overwritten with their names.
            query4.setValue("DeptCode_", deptCache.getOrDefault(DeptEntity::getName_, deptCode));
            String rdCode = query4.getString("RDCode_");
            query4.setValue("RDCode_", rdCache.getOrDefault(ReceiveDispatchEntity::getName_, rdCode));

            if (!showInUP) {
                query4.setValue("OriUP_", 0);
            }
        }


        return query4.setOk();
    }
}
