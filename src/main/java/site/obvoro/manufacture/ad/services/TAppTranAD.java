/*
 * Handles finished-goods receipt documents of type AD, each a head row in TranC2H with body rows
 * in TranC2B, which OpenTranDetail loads together for editing and status changes. Public service
 * calls run inside a Transaction that commits only when the inner step returns true. update_status
 * also takes a Redis lock and then dispatches to the revert, confirm or void routine. Confirm and
 * revert queue stock, MRP, order-received and payable entries into one UpdateManager and execute
 * them together, then update the head, upload to SyncERP and start async follow-ups. Static
 * helpers let production-report code create, confirm and undo a receipt, and calculateMonth
 * compares BOM material usage of AD against BA documents.
 */
package site.obvoro.manufacture.ad.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableUpdateCWByBill;
import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.admin.options.corp.UpdateInUPFromAA;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.queue.QueueCP;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.common.u9.SearchU9Impl;
import site.obvoro.manufacture.op.services.MakeInfo;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AD;

/**
 * Prototype scope gives each Application.getBean call, such as those in AppendTranAD and DeleteAD,
 * its own fresh instance of this service.
 */
@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "刘洋", date = "2024-04-11")
public class TAppTranAD extends CustomService {

    /**
     * Saves an edited receipt through TranADSave inside a Transaction. When TranADSave returns
     * false, the Transaction closes without commit and false goes back to the caller unchanged.
     */
    @Description("增加完工入库单")
    public boolean modify() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            TranADSave app = new TranADSave(this);
            boolean result = app.modify();
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Removes one body line, chosen by the It_ in the input head. It reloads the stored document
     * with download, drops the matching row, renumbers the rest, recomputes the head total,
     * rebuilds dataIn from the result and saves it through modify. modify opens its own
     * Transaction inside this one, and this outer one commits only when modify returns true.
     */
    public boolean deleteBody() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            String It_ = dataIn().head().getString("It_");

            // An empty line number is reported as a failure result rather than thrown, so nothing
            // is read or written.
            if ("".equals(It_))
                return this.fail("完工入库单单序不允许为空！");
            // download fills dataOut with the stored head and body of the TBNo_ in dataIn. These
            // stored rows, not the caller's rows, are what gets edited here.
            this.download();

            DataSet dataOut = this.dataOut();
            // 将对应的行数据先删除掉
            for (dataOut.first(); dataOut.fetch(); ) {
                if (dataOut.locate("It_", It_))
                    dataOut.delete();
            }

            double tOriAmount = 0;
            for (dataOut.first(); dataOut.fetch(); ) {
                dataOut.setValue("It_", dataOut.recNo());
                tOriAmount += dataOut.getDouble("OriAmount_");
            }

            // dataIn is emptied and refilled from dataOut, because modify and TranADSave read the
            // document from dataIn. The new TOriAmount_ is written after the head copy so that the
            // stale stored total is replaced.
            DataSet dataIn = dataIn();
            dataIn().clear();
            dataIn.head().copyValues(dataOut.head());
            dataIn.head().setValue("TOriAmount_", tOriAmount);
            dataIn.appendDataSet(dataOut);

            // 修改数据
            boolean result = this.modify();
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Creates a new receipt through TranADSave.append under the same commit-only-on-true rule as
     * modify.
     */
    public boolean append() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            TranADSave app = new TranADSave(this);
            boolean result = app.append();
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Builds an AD receipt from a production report, with cdsSeH as its head and cdsSeB as its
     * lines, saves it and confirms it at once through UpdateStatus1. It returns the new receipt
     * number. The owner supplies the session, and it also receives the delivery-note numbers when
     * that option is on. Any failure along the way is thrown to the caller.
     */
    public static String AppendTranAD(CustomService owner, MysqlQuery cdsSeH, MysqlQuery cdsSeB) throws Exception {
        MysqlQuery cdsTranH = new MysqlQuery(owner);
        MysqlQuery cdsTranB = new MysqlQuery(owner);
        MysqlQuery cdsPartStock = new MysqlQuery(owner);
        MysqlQuery cdsMK = new MysqlQuery(owner);
        TAppTranAD app = Application.getBean(owner, TAppTranAD.class);
        // 生成完工入库单
        String corpCode = !"".equals(cdsSeH.getString("CostCorpNo_")) ? cdsSeH.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(owner);
        String tbNo;
        if ("".equals(corpCode)) {
            tbNo = BuildTBNo.CreateOfTB(owner, TBType.AD);
        } else {
            tbNo = BuildTBNo.CreateOfTB(owner, TBType.AD, corpCode);
        }
        // Opening with AllowEof true on a number that was just generated gives empty head and body
        // queries bound to TranC2H and TranC2B, so append and post here write new rows.
        app.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
        cdsTranH.append();
        cdsTranH.setValue("ID_", Utils.newGuid());
        cdsTranH.setValue("AppUser_", owner.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("CorpNo_", owner.getCorpNo());
        cdsTranH.setValue("SalesCode_", owner.getUserCode());
        cdsTranH.setValue("TBDate_", cdsSeH.getFastDate("TBDate_"));
        cdsTranH.setValue("DeptCode_", cdsSeH.getString("DeptCode_"));
        cdsTranH.setValue("ManageNo_", cdsSeH.getString("TBNo_"));
        cdsTranH.setValue("WHCode_", cdsSeH.getString("WHCode_"));
        // 指定帐套优先使用用户设置的默认入库仓别
        if ("224023".equals(owner.getCorpNo())) {
            String defaultCWCode = Application.getBean(LocalDefaultWHIn.class).getValue(owner);
            if (!Utils.isEmpty(defaultCWCode)) {
                cdsTranH.setValue("WHCode_", defaultCWCode);
            }
        }
        // A new receipt starts as a draft, with Status_ 0 and Final_ false, and a zero total. The
        // real total is written after the lines are built, and UpdateStatus1 recalculates it when
        // confirming.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("ExRate_", 1);
        cdsTranH.setValue("TOriAmount_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("Tax_", 0);
        cdsTranH.setValue("PayType_", 1);
        cdsTranH.setValue("TB_", TBType.AD.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("UpdateUser_", owner.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        cdsTranH.setValue("CostCorpNo_", corpCode);
        cdsTranH.setValue("Currency_", "CNY");
        cdsTranH.post();
        double AAmount = 0;
        // 是否启用单身仓别
        boolean cwctrl = EnableTranDetailCW.isOn(owner);
        cdsSeB.first();
        while (!cdsSeB.eof()) {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", owner.getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            cdsTranB.setValue("It_", cdsSeB.getInt("It_"));
            cdsTranB.setValue("PartCode_", cdsSeB.getString("PartCode_"));
            cdsTranB.setValue("Num_", cdsSeB.getDouble("OutNum_"));
            cdsTranB.setValue("SpareNum_", 0);
            // One PartInfo lookup runs per report line to copy description, spec, unit and default
            // prices into the receipt line.
            cdsPartStock.clear();
            cdsPartStock.add("select pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CostUP_,pi.CWCode_");
            cdsPartStock.add("from %s pi", "PartInfo");
            cdsPartStock.add("where pi.CorpNo_='%s' and pi.Code_='%s'", owner.getCorpNo(), cdsSeB.getString("PartCode_"));
            cdsPartStock.open();
            cdsTranB.setValue("Desc_", cdsPartStock.getString("Desc_"));
            cdsTranB.setValue("Spec_", cdsPartStock.getString("Spec_"));
            cdsTranB.setValue("Unit_", cdsPartStock.getString("Unit_"));
            // 指定帐套取订单单价与订单仓别，其余取商品资料
            if (!CustomerList.langWangCsmCorpNos().contains(owner.getCorpNo())) {
                cdsTranB.setValue("CostUP_", cdsPartStock.getDouble("CostUP_"));
                cdsTranB.setValue("OriUP_", cdsPartStock.getDouble("InUP_"));
                if (cwctrl)
                    cdsTranB.setValue("CWCode_", cdsPartStock.getString("CWCode_"));
                else
                    cdsTranB.setValue("CWCode_", cdsSeH.getString("WHCode_"));
                // 指定帐套优先使用用户设置的默认入库仓别
                if ("224023".equals(owner.getCorpNo())) {
                    String defaultCWCode = Application.getBean(LocalDefaultWHIn.class).getValue(owner);
                    if (!Utils.isEmpty(defaultCWCode)) {
                        cdsTranB.setValue("CWCode_", defaultCWCode);
                    }
                }
            } else {
                cdsTranB.setValue("CostUP_", cdsSeB.getDouble("OriUP_"));
                cdsTranB.setValue("OriUP_", cdsSeB.getDouble("OriUP_"));
                cdsMK.clear();
                cdsMK.add("select CWCode_ from %s", "OrdB");
                cdsMK.add("where CorpNo_='%s' and TBNo_='%s' and It_=%d", owner.getCorpNo(), cdsSeB.getString("OrdNo_"), cdsSeB.getInt("OrdIt_"));
                cdsMK.open();
                cdsTranB.setValue("CWCode_", cdsMK.eof() ? cdsSeH.getString("WHCode_") : cdsMK.getString("CWCode_"));
            }
            // The line amount is unit price times quantity, for example 2.5 × 40 = 100. The same
            // product is summed into AAmount for the head.
            AAmount += cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_");
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.setValue("CurStock_", 0);
            cdsTranB.setValue("Remark_", cdsSeB.getString("Remark_"));
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("OrdNo_", cdsSeB.getString("OrdNo_"));
            cdsTranB.setValue("OrdIt_", cdsSeB.getInt("OrdIt_"));
            cdsTranB.setValue("Rate1_", cdsSeB.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", cdsSeB.getDouble("Num1_"));
            // The report's WPNo_ is stored as the line's WKNo_. calculateMonth only counts lines
            // whose WKNo_ is non-empty.
            cdsTranB.setValue("WKNo_", cdsSeB.getString("WPNo_"));
            cdsTranB.setValue("DefaultCW_", cdsSeB.getString("DefaultCW_"));
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.post();
            cdsSeB.next();
        }
        // 金额信息回写TranC2H
        cdsTranH.edit();
        cdsTranH.setValue("TOriAmount_", AAmount);
        cdsTranH.post();
        // 直接确认入库单
        app.UpdateStatus1(cdsTranH, cdsTranB, tbNo);
        // 判断是否自动生成送货单
        if (CorpConfig.opToADAutoCreateBC(owner)) {
            // 按报工单对应订单的客户生成送货单
            String bcNo = TAppTranAD.createBCByOP(owner, cdsSeH);
            owner.dataOut().head().setValue("BCNo_", bcNo);
        }
        return tbNo;
    }

    // 由报工单对应的订单，按客户直接生成送货单
    private static String createBCByOP(CustomService handle, MysqlQuery cdsSeH)
            throws ServiceException, DataException {
        String opNo = cdsSeH.getString("TBNo_");
        String tbDate = cdsSeH.getFastDate("TBDate_").getDate();
        String whCode = cdsSeH.getString("WHCode_");

        MysqlQuery ds1 = new MysqlQuery(handle);
        ds1.add("select b.OutNum_ as OutNum,ob2.*,oh.CusCode_,b.Remark_ as MKRemark from %s b", "ProDayB");
        ds1.add("inner join %s ob1 on b.CorpNo_=ob1.CorpNo_ and b.OrdNo_=ob1.TBNo_ and b.OrdIt_=ob1.It_", "OrdB");
        ds1.add("inner join %s ob2 on ob1.CorpNo_=ob2.CorpNo_ and ob1.CusPurNo_=ob2.TBNo_ and ob1.CusPurIt_=ob2.It_", "OrdB");
        ds1.add("inner join %s oh on ob2.CorpNo_=oh.CorpNo_ and ob2.TBNo_=oh.TBNo_", "OrdH");
        ds1.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), opNo);
        ds1.add("order by oh.CusCode_");
        ds1.open();

        // 按客户分组
        Set<String> cusCodes = new HashSet<>();

        while (ds1.fetch()) {
            cusCodes.add(ds1.getString("CusCode_"));
        }

        String bcNo = "";
        for (String cusCode : cusCodes) {
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("CusCode_", cusCode);

            // Every customer pass rescans all fetched rows. The head TBNo_ ends up as the order
            // number of the customer's last matching row, and createBCH reads the delivery
            // defaults from that order.
            for (ds1.first(); ds1.fetch(); ) {
                if (cusCode.equals(ds1.getString("CusCode_"))) {
                    dataSet.append().copyRecord(ds1.current());
                    dataSet.head().setValue("TBNo_", ds1.getString("TBNo_"));
                }
            }
            bcNo += createBC(handle, dataSet, opNo, tbDate, whCode) + ",";
        }
        // The trailing comma is dropped. For example, "BC1,BC2," becomes "BC1,BC2", and no
        // customers gives "".
        return !"".equals(bcNo) ? bcNo.substring(0, bcNo.length() - 1) : "";
    }


    /**
     * Fills one DataSet with a delivery head and lines, creates it with the local
     * TAppTranBC.append service, then confirms it with Status_ 1 and the isAsync flag. A failed
     * step is rethrown as DataValidateException with the service's message, so no number is
     * returned for a half-made note.
     */
    private static String createBC(CustomService handle, DataSet dataSet, String opNo, String tbDate, String whCode) throws ServiceException, DataException {
        DataSet data = new DataSet();
        // 生成送货单
        createBCH(handle, data, opNo, tbDate, whCode, dataSet.head().getString("CusCode_"), dataSet.head().getString("TBNo_"));

        // 生成送货单身
        createBCB(handle, data, dataSet);

        // 新增单据
        ServiceSign svr1 = TradeServices.TAppTranBC.append.callLocal(handle, data);
        if (svr1.isFail())
            throw new DataValidateException(svr1.dataOut().message());
        // The new delivery number comes from append's output head and is required by the confirm
        // call that follows.
        String bcNo = svr1.dataOut().head().getString("TBNo_");

        // 确认单据
        ServiceSign svr = TradeServices.TAppTranBC.updateStatus1.callLocal(handle,
                DataRow.of(
                        "TBNo_", bcNo,
                        "Status_", 1,
                        "isAsync", true));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());

        return bcNo;
    }

    /**
     * Turns each grouped report row into a delivery line. Price, unit and warehouse fields come
     * from the second order line, and quantity and remark come from the report line through the
     * OutNum and MKRemark aliases.
     */
    private static void createBCB(CustomService handle, DataSet data, DataSet dataSet) {
        for (dataSet.first(); dataSet.fetch(); ) {
            data.append();
            data.copyRecord(dataSet.current(), "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "SpareNum_", "CWCode_", "PartCode_", "SPNo_");

            // 折扣
            if (data.getDouble("OriUP_") == 0 || data.getDouble("GoodUP_") == 0) {
                data.setValue("Discount_", 1);
            } else {
                // 	折扣 = 售价/标准价格
                data.setValue("Discount_", Utils.formatFloat("0.##", data.getDouble("OriUP_") / data.getDouble("GoodUP_")));
            }

            data.setValue("Num_", dataSet.getDouble("OutNum"));
            data.setValue("OrdNo_", dataSet.getString("TBNo_"));
            data.setValue("OrdIt_", dataSet.getInt("It_"));
            data.setValue("MakeNum_", 0);
            data.setValue("It_", data.recNo());
            data.setValue("Final_", false);
            data.setValue("CurStock_", GetStockTotal.getStockNum(handle, handle.getCorpNo(), dataSet.getString("PartCode_")));
            // 默认三天后交货
            data.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
            data.setValue("Remark_", dataSet.getString("MKRemark"));
            // A zero conversion rate is set to 1 before the division. For example, Num_ 24 with
            // Rate1_ 12 gives Num1_ 2, and with Rate1_ 0 it gives 24.
            if (data.getDouble("Rate1_") == 0)
                data.setValue("Rate1_", 1);
            data.setValue("Num1_", data.getDouble("Num_") / data.getDouble("Rate1_"));
            // 备品，不成立金额，仅成立库存
            if (data.getDouble("SpareNum_") > 0) {
                data.setValue("OriAmount_", 0);
            } else {
                data.setValue("OriAmount_", data.getDouble("OriUP_") * data.getDouble("Num_"));
            }
        }
    }

    /**
     * Fills the delivery head. Sales, payment, receiver, logistics and address fields are copied
     * from the order-to-delivery defaults of order tbNo, then type, date, warehouse and draft
     * status are set. ManageNo_ links the note back to the report for DeleteAD.
     * getHeadOutElseThrow throws when the lookup service fails.
     */
    private static void createBCH(CustomService handle, DataSet data, String opNo, String tbDate, String whCode, String cusCode, String tbNo) throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
        DataRow headIn = data.head();

        // 读取订单转送货单的单头资料
        ServiceSign svr = TradeServices.TAppTranOD.ODCopyToBC_1.callLocal(handle, DataRow.of("TBNo_", tbNo));
        DataRow headOut = svr.getHeadOutElseThrow();
        headIn.copyValues(headOut, "SalesCode_", "PayType_", "RecCode_", "FreightWay_", "Logistics_", "FastMail_", "RecName_", "FastName_", "Remark_", "SalesName_", "Area1_", "Area2_", "Area3_", "Area4_", "Area5_", "Address_", "Tel_", "Contact_");
        headIn.setValue("ID_", Utils.newGuid());
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("TB_", TBType.BC.name());
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Status_", 0);
        headIn.setValue("TOriAmount_", 0);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("Tax_", 0);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Final_", false);
        headIn.setValue("ManageNo_", opNo);
    }


    /**
     * Loads one receipt into dataOut, with the head plus AppName, UpdateName and DeptName,
     * followed by every body line. A missing TBNo_ is thrown before any query runs.
     */
    public boolean download() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        String tbNo = headIn.getString("TBNo_");

        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号为空，请重新进入单据！");

        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
        DataSet dataOut = this.dataOut();
        dataOut.head().copyValues(cdsTranH.current());

        // 获取申请与更新人员名称
        String appUser = dataOut.head().getString("AppUser_");
        dataOut.head().setValue("AppName", UserList.getName(appUser));
        String updateUser = dataOut.head().getString("UpdateUser_");
        dataOut.head().setValue("UpdateName", UserList.getName(updateUser));

        //获取部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut.head().setValue("DeptName", deptName);

        dataOut.appendDataSet(cdsTranB);

        //判断是否只列出可入库的生产单明细
        if (headIn.hasValue("Check")) {
            MakeInfo mi = new MakeInfo(this);
            while (dataOut.fetch()) {
                String ordNo = dataOut.getString("OrdNo_");
                int ordIt = dataOut.getInt("OrdIt_");
                dataOut.setValue("MakeNum", mi.getMakeNum(ordNo, ordIt));
                dataOut.setValue("InNum", mi.getInNum(ordNo, ordIt));
                if (dataOut.getDouble("InNum") + dataOut.getDouble("Num_") - dataOut.getDouble("MakeNum") <= 0)
                    dataOut.delete();
            }
        }
        return true;
    }

    /**
     * Lists AD heads of the current corp that match the optional filters in the input head,
     * ordered by number and date, each with its department name added from a batch cache.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.TB_='AD'");
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // Without the ShowAllCus option the list is limited to documents applied by the current
        // user, and any AppUser_ filter passed in is ignored.
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_"))
                f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        // A Status_ above −2 filters that exact status. Any lower value, for example −2, lists
        // every document not voided, because it selects Status_ > −1.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("h.Status_>-1");
            }
        }
        // Only TBDate_From is checked for presence, and TBDate_To is read alongside it to form the
        // range.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.TBNo_", "h.ManageNo_"}, headIn.getString("SearchText_").trim());
        }

        // When history hiding applies, ADay holds a day count. For example, 90 keeps only
        // documents dated from 90 days before today onward.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, 0 - ADay.getInt()).toString()));
        //查询条数
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select h.*");
        f.add("from %s h", "TranC2H");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(cdsTmp);

        //获取部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        for (dataOut.first(); dataOut.fetch(); ) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName", deptName);
        }

        return true;
    }


    /**
     * Undoes what AppendTranAD created for production report opNo. With the delivery option on,
     * every confirmed delivery note whose ManageNo_ is opNo is recycled, and any failure throws.
     * Then the first confirmed AD receipt with that ManageNo_ is reverted to draft and voided.
     */
    public static void DeleteAD(CustomService owner, String opNo) throws Exception {
        // 报工单自动生成送货单时，先作废对应的送货单
        if (CorpConfig.opToADAutoCreateBC(owner)) {
            MysqlQuery cdsBC = new MysqlQuery(owner);
            cdsBC.add("select * from %s where CorpNo_='%s' and ManageNo_='%s' and Final_=1", "TranB1H", owner.getCorpNo(), opNo);
            cdsBC.open();
            while (cdsBC.fetch()) {
                String tbNo = cdsBC.getString("TBNo_");
                TradeServices.TAppTranBC.recycle.callLocal(owner, DataRow.of("tbNo", tbNo)).isOkElseThrow();
            }
        }
        MysqlQuery cdsADH = new MysqlQuery(owner);
        MysqlQuery cdsADB = new MysqlQuery(owner);
        TAppTranAD app = Application.getBean(owner, TAppTranAD.class);
        // 按管理编号查找报工单生成的完工入库单
        MysqlQuery cdsAD = new MysqlQuery(owner);
        cdsAD.add("select * from %s where CorpNo_='%s' and ManageNo_='%s' and TB_='AD' and Final_=1", "TranC2H", owner.getCorpNo(), opNo);
        cdsAD.open();

        // 完工入库单存在，才继续执行
        if (!cdsAD.eof()) {
            String adNo = cdsAD.getString("TBNo_");
            app.OpenTranDetail(cdsADH, cdsADB, adNo, false);
            app.UpdateStatus0(cdsADH, cdsADB, adNo);
            app.UpdateStatus3(cdsADH, cdsADB, adNo);
        }
    }

    // 判断管理编号对应的报工单是否已生效
    public boolean ExistsOPToAD(String ATBNo) {
        boolean Result = false;

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "ProDayH", this.getCorpNo(), ATBNo);
        cdsTmp.open();
        if (!cdsTmp.eof())
            Result = true;
        return Result;
    }

    /**
     * Changes a receipt's status from input Status_ and TBNo_. 0 reverts to draft, 1 confirms, and
     * −1 voids through UpdateStatus3. Any other value throws. Work runs under a lock keyed
     * "corp.tbNo" on the Tranc2h name plus a Transaction that commits only on a true result. It
     * returns true whenever nothing was thrown.
     */
    public boolean update_status() throws Exception {
        DataRow headIn = this.dataIn().head();
        int status = headIn.getInt("Status_");
        // 入库单号
        String tbNo = headIn.getString("TBNo_");
        String key = String.join(".", this.getCorpNo(), tbNo);

        DataValidateException.stopRun("错误的调用：状态值不允许为空！", !headIn.exists("Status_"));
        DataValidateException.stopRun("错误的调用：单据编号不允许为空！", "".equals(tbNo));

        boolean result;

        try (Locker lock = new Locker(Tranc2hEntity.class.getSimpleName(), key)) {
            // 提前锁一下，避免重复操作
            try (Transaction tx = new Transaction(this)) {
                // The lock wait is 3000 ms. When the lock is still held by another request, the
                // call fails before any query, so two status changes for one receipt cannot
                // overlap.
                if (!lock.requestLock("advanceRollback", 3000)) {
                    throw new WorkingException("网络异常，请重新操作");
                }

                MysqlQuery cdsTranH = new MysqlQuery(this);
                MysqlQuery cdsTranB = new MysqlQuery(this);
                switch (status) {
                    case 0:
                        result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                        break;
                    case 1:
                        result = this.UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                        break;
                    case -1:
                        result = this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                        break;
                    default:
                        throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
                }
                if (result) {
                    tx.commit();
                }
            }
        }

        // 同步U9
        if (result && ServerConfig.isServerBeta()) {
            Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, status);
            }
        }
        return true;
    }

    /**
     * Sets lock_ on the production reports linked through TranC2H.ManageNo_ to each receipt number
     * listed in dataIn. The input CorpNo_ must equal the session corp. One update is queued per
     * input row, and all run together in a single exec.
     */
    public boolean updateLock() throws DataValidateException {
        DataRow head = this.dataIn().head();
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun("公司别不允许为空！", !head.hasValue("CorpNo_"));
        DataValidateException.stopRun("不允许修改其它公司别的数据！", !getCorpNo().equals(head.getString("CorpNo_")));
        BatchScript bs = new BatchScript(this);
        while (dataIn().fetch()) {
            bs.add("update %s ph inner join %s ch on ph.CorpNo_=ch.CorpNo_ and ph.TBNo_=ch.ManageNo_", "ProDayH", "TranC2H");
            bs.add("set ph.lock_=%s where ch.CorpNo_='%s' and ch.TBNo_='%s'", status, quoteText(head.getString("CorpNo_")),
                    quoteText(dataIn().getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * Escapes text for embedding in single-quoted SQL. Backslashes are doubled and single quotes
     * become two quotes, so a\b becomes a\\b and it's becomes it''s. null becomes an empty string.
     */
    private static String quoteText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds print data for one receipt into dataOut: head fields, user, printer, corp and
     * department names, then the lines with this month's stock for each part and warehouse, 0 when
     * absent, and TNum as the quantity total.
     */
    public boolean GetReportData1() throws ServiceExecuteException, DataValidateException {
        ReportOptions app = new ReportOptions(this);
        // When the user's unit-price control is upHide, every line prints with OriUP_ and
        // OriAmount_ set to 0.
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;

        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        String tbNo = this.dataIn().head().getString("TBNo_");

        if ("".equals(tbNo))
            throw new DataValidateException("完工入库单号不允许为空!");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
        cdsTmp.add("from %s", "TranC2H");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), quoteText(tbNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            // 打印公司为当前登录公司
            cdsTranH.setValue("CorpName_", app.getCorpName());

            //获取部门名称
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
        }
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,ifnull(sn.Stock_,0) as CurStock_");
        cdsTmp.add("from %s b left join %s sn on", "TranC2B", "StockNum");
        cdsTmp.add("sn.CorpNo_=b.CorpNo_ and sn.YM_=%s and sn.PartCode_=b.PartCode_ and sn.CWCode_=b.CWCode_", new Datetime().getYearMonth());
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", this.getCorpNo(), quoteText(tbNo));
        cdsTmp.add("order by b.It_");
        // 根据TBNo_找到完工入库单的明细
        cdsTmp.open();
        double totalNum = 0;
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "SpareNum_", "OriUP_", "OriAmount_", "Remark_", "CurStock_", "CWCode_");
            // 特殊商品代码{04}不显示数量
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            totalNum += cdsTmp.getDouble("Num_");
            if (!showInUP) {
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OriAmount_", 0);
            }
            cdsTranB.post();
        }
        cdsTranH.setValue("TNum", totalNum);
        return true;
    }

    /**
     * Reopens both queries for document ATBNo in the current corp. clear() drops any earlier SQL
     * and rows, so callers can pass in reused queries. With AllowEof false, a missing head throws
     * TBNoNotFindException. The body is opened in either case.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), quoteText(ATBNo));
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);
        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", this.getCorpNo(), quoteText(ATBNo));
        cdsTranB.open();
    }

    /**
     * Adds amount to the department's Amount_ and throws when the department code does not exist.
     * Confirm passes minus the total and revert passes plus it, so confirming then reverting a 500
     * receipt nets to 0.
     */
    private void updateDeptAmount(String deptCode, double amount) throws DataQueryException {
        EntityOne.open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new DataQueryException(String.format("%s 部门不存在", deptCode)))
                .update(item -> item.setAmount_(item.getAmount_() + amount));
    }

    /**
     * Reverts a confirmed receipt to draft. After permission, type, report-link, closing-month,
     * U8-sync and status checks, it books every line again with negated quantities, frees or
     * reverses its lot records, executes all books in one pass, resets the head and department
     * amount, syncs the ERP copy and starts async follow-ups.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
        List<TAppTranAD_UpdateStatus0Impl> pluginsList = PluginsFactory.getPluginsList(this, TAppTranAD_UpdateStatus0Impl.class);
        PassportRecord ps = new PassportRecord(this, "stock.tran.ad");
        DataValidateException.stopRun("您没有完工入库单撤销权限，不允许撤销单据！", !ps.isCancel());
        if (!TBType.AD.name().equals(cdsTranH.getString("TB_")))
            throw new DataValidateException("当前单据对应单别不是完工入库单，不允许撤销，请重新进入此单据！");
        // 由已生效报工单生成的入库单，不允许直接撤销
        if (!"".equals(cdsTranH.getString("ManageNo_"))) {
            String msg = String.format("此单据由报工单自动生成，不允许直接撤销入库单，如有需要请撤销对应的报工单 %s ", cdsTranH.getString("ManageNo_"));
            DataValidateException.stopRun(msg, ExistsOPToAD(cdsTranH.getString("ManageNo_")));
        }
        // 检查结账日
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查单据是否已同步到U8
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("productin"));
        }

        // 判断单据是否已经被操作过了/已经作废的单据不允许操作
        DataValidateException.stopRun("不可以重复撤消单据！", cdsTranH.getInt("Status_") == 0);
        DataValidateException.stopRun(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")), cdsTranH.getInt("Status_") == -1);

        // 判断同步的单据是否还能重新撤回
        String billNo = cdsTranH.getString("BillNo_");
        String deptCode = cdsTranH.getString("DeptCode_");
        FinanceTools.CreateType createType = null;
        // Department codes starting with S are also used as supplier codes for payables. For them
        // verifyCP checks the linked bill, and its createType decides later whether a finance void
        // request is queued.
        if (deptCode.startsWith("S")) {
            createType = IBillSource.verifyCP(this, billNo, tbNo, false, cdsTranH.getString("DeptCode_"));
        }
        UpdateInNum updateInNum = new UpdateInNum(this);
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        // 记录库存异动记录表
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_AD bean = Application.getBean(this, LotNo_AD.class);
        // 读取完工入库单的批号来源
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this, DataRow.of("tb", TBType.AD.name())).getHeadOutElseThrow().getInt("LotNoSource_");
        // 未设置时默认以本单单号作为批号
        if (lotNoSource == 0) {
            lotNoSource = 1;
        }
        // Every line gets Final_ false even when it does not use lots, so none of the lines stays
        // flagged as confirmed after the revert.
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // 所有单体记录Final_=False
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            String partCode = cdsTranB.getString("PartCode_");
            // 撤销就是单据的负数形式
            double num = -cdsTranB.getDouble("Num_");
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            String ordNo = cdsTranB.getString("OrdNo_");
            String ordIt = cdsTranB.getString("OrdIt_");
            // 判断当前商品是否使用批号
            if (bean.isUseLotNo(this, partCode)) {
                // 检查批号的出库情况
                bean.isCheckOutNum(this, partCode, tbNo);

                DataRow row = new DataRow();
                row.setValue("partCode", partCode);
                row.setValue("ordNo", ordNo);
                row.setValue("ordIt", ordIt);
                row.setValue("tbNo", tbNo);
                row.setValue("Desc_", cdsTranB.getString("Desc_"));
                row.setValue("Spec_", cdsTranB.getString("Spec_"));
                row.setValue("ManageNo_", cdsTranH.getString("ManageNo_"));

                // Lot reversal has three modes in priority order: registered UpdateStatus0 plugins
                // replace the built-in handling, then the FrmPartLotNo menu uses the report's box
                // records, and otherwise the configured lot source applies.
                if (!pluginsList.isEmpty()) {
                    for (var item : pluginsList) {
                        item.UpdateStatus0_updateNum_Status(this, bean, row);
                    }
                } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
                    String desc = row.getString("Desc_");
                    String spec = row.getString("Spec_");
                    String manageNo = row.getString("ManageNo_");
                    // 启用批号管理，变更包装标签数量和状态
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                    cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), manageNo, partCode);
                    cdsTmp.add("and OrdNo_='%s' and OrdIt_='%s'", ordNo, ordIt);
                    cdsTmp.openReadonly();
                    // With box-based lots, the report must have box rows for this part and order
                    // line. Otherwise the revert stops with an error asking for them to be
                    // maintained. Each box's quantity is reversed with flag −1.
                    if (cdsTmp.eof())
                        throw new DataQueryException(String.format("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！", desc, spec));

                    while (cdsTmp.fetch()) {
                        bean.updateNum_Status(tbNo, cdsTmp.getString("LotNo_"), partCode, cdsTmp.getDouble("Num_"), -1);
                    }
                } else {
                    // 批号来源：1 本单单号，2 订单号，其它 订单管理编号
                    String lotNo;

                    if (lotNoSource == 1) { // 本单单号
                        lotNo = tbNo;
                    } else if (lotNoSource == 2) { // 订单号
                        lotNo = cdsTranB.getString("OrdNo_");
                        if (Utils.isEmpty(lotNo))
                            throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，且批号来源是订单号，订单号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    } else { // 订单管理编号
                        lotNo = getOrdManageNo(cdsTranB.getString("OrdNo_"));
                        if (Utils.isEmpty(lotNo))
                            throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，且批号来源是订单管理编号，订单管理编号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }

                    bean.updateNum_Status(tbNo, lotNo, partCode, cdsTranB.getDouble("Num_"), -1);
                }
            }

            // 更新在库信息(仓别库存)
            StockData data = um.add(new StockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setPartCode(partCode);
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setStock(num);
            // 真实入库抛出凭证
            data.setInNum(num).setInAmount((num - spareNum) * oriUP);
            // 记录库存异动记录表
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), partCode, cdsTranB.getString("CWCode_"), num, 0);
            // 更新进仓待入
            MrpNumStockData data1 = um.add(new MrpNumStockData());
            data1.setDate(cdsTranH.getFastDate("TBDate_"));
            data1.setPartCode(partCode);
            data1.setCwCode(cdsTranB.getString("CWCode_"));
            // The MRP make quantity is booked with the positive line quantity here, undoing the
            // negative one booked at confirmation.
            data1.setMakeNum(cdsTranB.getDouble("Num_"));
            // Only lines with an order number reduce that order line's received quantity, again by
            // the line quantity.
            if (cdsTranB.getString("OrdNo_") != null && !"".equals(cdsTranB.getString("OrdNo_"))) {
                updateInNum.setOrd(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                updateInNum.updateNum(um, cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_") * -1);
            }
        }

        // 入库金额抛出账款
        if (deptCode.startsWith("S")) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("DeptCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(cdsTranH.getDouble("TOriAmount_") * -1);
        }

        // 手动执行，通过SqlBook
        um.execute();

        // 单头更新状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        updateDeptAmount(cdsTranH.getString("DeptCode_"), cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();

        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAD", ds);

        // 更新备货单实际可用数量
        if (EnableForecastTeamMode.isOn(this)) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.updateAvailableNum);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            // 撤销的操作
            svr.dataIn().head().setValue("Status_", 0);
            svr.setSubject("完工入库单撤销更新预售商品团队可用量" + tbNo);
            svr.exec();
        }
        // 跨月撤消的，库存重新回算一下,这里异步一下
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("完工入库单跨月撤销库存回算" + tbNo);
            svr.exec();
        }

        String tempStr = String.format("%s 撤消了已生效的完工入库单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 随单生成的委外财务单据，通知同步作废
        if (createType != null && createType == FinanceTools.CreateType.随单生成 && deptCode.startsWith("S")) {
            DataRow headOut = this.dataOut().head();
            headOut.setValue("CorpNo_", this.getCorpNo());
            headOut.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createType);
            headOut.setValue("SupCode_", deptCode);
            headOut.setValue("TB_", cdsTranH.getString("TB_"));
            new QueueCP().request_作废(this, headOut);
        }
        return true;
    }

    /**
     * Confirms a draft receipt. After permission, month, status, type and closing-month checks, it
     * fixes the warehouse and cost price of each line, saves or creates lot records, queues stock,
     * MRP, order-received and payable entries, executes them, marks the head confirmed with
     * recalculated totals, syncs ERP and starts async follow-ups.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        List<TAppTranAD_UpdateStatus1Impl> pluginsList = PluginsFactory.getPluginsList(this, TAppTranAD_UpdateStatus1Impl.class);
        TWHControl whs = TWHControl.getWHControl(this);
        PassportRecord ps = new PassportRecord(this, "stock.tran.ad");
        // The permission check runs before the document is read, so a user without the finish
        // right gets that error even for numbers that do not exist.
        DataValidateException.stopRun("您没有完工入库单生效权限，不允许生效单据！", !ps.isFinish());
        // 读取此单据信息
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
        // 单据日期不允许大于当月
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()))
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));

        // 判断单据是否已经被操作过了
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException("不可以重复确认单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以确认已作废单据！");
        if (!TBType.AD.name().equals(cdsTranH.getString("TB_")))
            throw new DataValidateException("当前单据对应单别不是完工入库单，不允许生效，请重新进入此单据！");

        // 检查结账日
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        cdsTranH.edit();
        // With the option on, the document date becomes today before posting, and all the books
        // and lot records below use that date.
        if (UpdateTBDateToEffectiveDate.isOn(this))
            cdsTranH.setValue("TBDate_", new FastDate());
        // When warehouse control is off, the head warehouse is forced to the fixed name in the
        // code, so the empty-warehouse check after it cannot fail.
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", "仓库");
        }
        cdsTranH.post();

        // 获取单头仓别
        String whCode = cdsTranH.getString("WHCode_");
        DataValidateException.stopRun("仓别不允许为空", "".equals(whCode));

        double fOriAmount = 0;

        // A receipt without lines cannot be confirmed. This is checked before any book or lot work
        // starts.
        if (cdsTranB.eof())
            throw new DataQueryException("单身记录为空，不允许确认单据！");

        UpdateInNum updateInNum = new UpdateInNum(this);
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // 更新库存账
        um.addBook(new StockTotalBook().setUpdateLastDate(true).setUpdateCostUP(UpdateInUPFromAA.isOn(this)));
        // 更新仓位账
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        // 记录库存异动记录表
        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_AD bean = Application.getBean(this, LotNo_AD.class);
        // 读取完工入库单的批号来源
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this, DataRow.of("tb", TBType.AD.name())).getHeadOutElseThrow().getInt("LotNoSource_");
        // 未设置时默认以本单单号作为批号
        if (lotNoSource == 0) {
            lotNoSource = 1;
        }

        DataRow row = new DataRow();
        row.setValue("DeptCode_", cdsTranH.getString("DeptCode_"));
        int lastNo = 0;
        String no = "000";
        MongoQuery mongoQuery = new MongoQuery(this);
        String remark = "";
        String date = null;

        // Lot preparation also follows plugin-first order. Registered plugins may add values to
        // row. With the FrmPartLotNo menu, the customer-part table is loaded, today's highest box
        // number is read, and the department remark before the first "~" is kept, for example
        // "AB~X" gives "AB". The date is taken as yyMMdd.
        if (!pluginsList.isEmpty()) {
            for (var item : pluginsList) {
                item.UpdateStatus1_attachData(this, row);
            }
        } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
            String deptCode = row.getString("DeptCode_");

            mongoQuery.add("select * from %s where corpNo_='%s'", MongoTable.getCusPart(), this.getCorpNo());
            mongoQuery.open();

            // 取当天最大箱号
            MysqlQuery max = new MysqlQuery(this);
            max.add("select BoxNo_ from %s", "t_proday_detail");
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", this.getCorpNo(), new FastDate(), remark);
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.openReadonly();
            lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
            // 去掉备注的部分信息作为批号生成的部门信息
            if (!Utils.isEmpty(deptCode)) {
                DataSet children = PdmServices.TAppDept.Download.callLocal(this, DataRow.of("Code_", deptCode)).getDataOutElseThrow();
                remark = children.getString("Remark_");
                int index = remark.indexOf("~");
                if (index != -1)
                    remark = remark.substring(0, index);
            }
            date = new Datetime().format("yyMMdd");
        }
        double tNum = 0;
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // getBodyWH picks the warehouse for each line from the line and the head warehouse,
            // and an empty result stops the confirmation.
            String cwCode = whs.getBodyWH(cdsTranB, whCode);
            DataValidateException.stopRun("仓别不允许为空", "".equals(cwCode));
            double costUP = getProductCostPrice(this, cdsTranB.getString("PartCode_"));
            // 获取进销存账的必录数据
            String partCode = cdsTranB.getString("PartCode_");
            double num = cdsTranB.getDouble("Num_");
            String ordNo = cdsTranB.getString("OrdNo_");
            String ordIt = cdsTranB.getString("OrdIt_");
            // 计算所有单身的总数
            tNum += num;
            // 重新设置仓别、标识单据已经确认过了
            cdsTranB.edit();
            cdsTranB.setValue("CWCode_", cwCode);
            cdsTranB.setValue("Final_", true);
            // For these two corp numbers the line keeps its stored CostUP_. All others take the
            // part's current cost price from getProductCostPrice.
            if (!"131001".equals(this.getCorpNo()) && !"912004".equals(this.getCorpNo()))
                cdsTranB.setValue("CostUP_", costUP);
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();

            // 判断当前商品是否使用批号
            if (bean.isUseLotNo(this, partCode)) {
                row = new DataRow();
                row.setValue("partCode", partCode);
                row.setValue("ordNo", ordNo);
                row.setValue("ordIt", ordIt);
                row.setValue("num", num);
                row.setValue("tbNo", tbNo);
                row.setValue("ManageNo_", cdsTranH.getString("ManageNo_"));
                row.setValue("CusCode_", cdsTranH.getString("CusCode_"));
                row.setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
                row.setValue("CWCode_", cdsTranB.getString("CWCode_"));

                if (!pluginsList.isEmpty()) {
                    for (var item : pluginsList) {
                        item.UpdateStatus1_saveToLotNoAD(this, bean, row);
                    }
                } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
                    // 启用批号管理，以分箱数据作为批号
                    String manageNo = row.getString("ManageNo_");
                    String cusCode = row.getString("CusCode_");
                    FastDate tbDate = row.getFastDate("TBDate_");

                    EntityMany<ProdayDetailEntity> open = EntityMany.open(this, ProdayDetailEntity.class, where -> {
                        where.eq("CorpNo_", this.getCorpNo())
                                .eq("TBNo_", manageNo)
                                .eq("PartCode_", partCode)
                                .eq("OrdNo_", ordNo)
                                .eq("OrdIt_", ordIt);
                    });
                    // 分箱数据不存在时自动生成，批号为部门备注前缀+日期+箱号
                    if (open.isEmpty()) {
                        String enDesc = EntityOne.open(this, PartinfoEntity.class, partCode).get().getEnDesc_();
                        lastNo++;
                        String newBoxNo = (no + lastNo);
                        String boxNo = newBoxNo.substring(newBoxNo.length() - 3);

                        String lotNo = remark + date + boxNo;

                        MongoQuery mongoTmp = mongoQuery;
                        open.insert(item -> {
                            item.setTBNo_(manageNo);
                            item.setPartCode_(partCode);
                            item.setEnDesc_(enDesc);

                            // When the customer-part table has this customer and part, its
                            // customer model and remark replace the part's English description on
                            // the new box record.
                            if (mongoTmp.locate("cusCode_;partCode_", cusCode, partCode)) {
                                item.setEnDesc_(mongoTmp.getString("cusModel_"));
                                item.setRemark_(mongoTmp.getString("remark_"));
                            }
                            item.setOrdNo_(ordNo);
                            item.setOrdIt_(Integer.valueOf(ordIt));
                            item.setBoxNo_(boxNo);
                            item.setLotNo_(lotNo);
                            item.setNum_(num);
                            item.setCompensateNum_(0D);
                            item.setReject_(ProdayDetailEntity.RejectEnum.合格);
                        });
                    }
                    // Each box record, whether existing or just created, becomes its own lot entry
                    // with its own quantity in the line's warehouse.
                    DataSet cdsTmp = open.dataSet().disableStorage();
                    while (cdsTmp.fetch()) {
                        String lotNo = cdsTmp.getString("LotNo_");
                        bean.save(tbNo, lotNo, tbDate, partCode, cdsTmp.getDouble("Num_"), cwCode,
                                "", tbDate);
                    }
                } else {
                    // 批号来源：1 本单单号，2 订单号，其它 订单管理编号
                    String lotNo;
                    // The configured source is used: 1 is the receipt number, 2 is the order
                    // number (which must be present), and any other value is the order's ManageNo_
                    // (which must be present). UpdateStatus0 rebuilds the same value when
                    // reverting.
                    if (lotNoSource == 1) { // 本单单号
                        lotNo = tbNo;
                    } else if (lotNoSource == 2) { // 订单号
                        lotNo = cdsTranB.getString("OrdNo_");
                        if (Utils.isEmpty(lotNo))
                            throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，且批号来源是订单号，订单号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    } else { // 订单管理编号
                        lotNo = getOrdManageNo(cdsTranB.getString("OrdNo_"));
                        if (Utils.isEmpty(lotNo))
                            throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，且批号来源是订单管理编号，订单管理编号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), partCode, num, cdsTranB.getString("CWCode_"), "", cdsTranH.getFastDate("TBDate_"));
                }
            }

            // 计算金额
            fOriAmount += cdsTranB.getDouble("OriAmount_");
            // 更新在库信息
            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(partCode);
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            // 真实入库抛出凭证
            stockData.setInNum(num).setInAmount((num - spareNum) * oriUP);
            // 记录库存异动记录表
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), partCode, cdsTranB.getString("CWCode_"), num, 1);

            // 更新进出仓
            MrpNumStockData data1 = um.add(new MrpNumStockData());
            data1.setDate(cdsTranH.getFastDate("TBDate_"));
            data1.setPartCode(partCode);
            data1.setCwCode(cdsTranB.getString("CWCode_"));
            // Confirming removes the quantity from MRP make-in-progress, booked as −Num_.
            // UpdateStatus0 books +Num_ to restore it.
            data1.setMakeNum(cdsTranB.getDouble("Num_") * -1);

            // 更新订单的入库数量
            if (cdsTranB.getString("OrdNo_") != null && !"".equals(cdsTranB.getString("OrdNo_"))) {
                updateInNum.setOrd(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                updateInNum.updateNum(um, cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
            }

            // 默认仓库跟随入库单变化
            EntityOne<PartinfoEntity> partInfo = EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_"));
            String defalutCW = cdsTranB.getString("DefaultCW_");
            if (partInfo.isPresent() && cdsTranB.current().hasValue("DefaultCW_")) {
                if (defalutCW.equals(partInfo.get().getDefaultCW_()))
                    continue;
                if (EnableUpdateCWByBill.isOn(this))
                    partInfo.update(item -> item.setDefaultCW_(defalutCW));
            }
        }

        String deptCode = cdsTranH.getString("DeptCode_");
        // 入库金额抛出账款
        if (deptCode.startsWith("S")) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("DeptCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(fOriAmount);
        }

        // 手动执行，通过SqlBook
        um.execute();

        // 单头更新状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.setValue("TNum_", tNum);
        // The department amount is lowered by the new total. UpdateStatus0 adds the stored total
        // back.
        updateDeptAmount(cdsTranH.getString("DeptCode_"), -cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();

        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAD", ds);

        // 更新备货单实际可用数量
        if (EnableForecastTeamMode.isOn(this)) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.updateAvailableNum);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            // 生效的操作
            svr.dataIn().head().setValue("Status_", 1);
            svr.setSubject("完工入库单生效更新预售商品团队可用量" + tbNo);
            svr.exec();
        }

        // 跨月的，库存重新回算一下,这里异步一下
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("完工入库单跨月生效库存回算" + tbNo);
            svr.exec();
        }

        String tempStr = String.format("%s 确认了草稿状态的完工入库单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 进货即确认支出时，通知生成委外财务单据
        if (deptCode.startsWith("S") && (FinanceTools.getSupIncome(this, deptCode) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出)) {
            DataRow headOut = this.dataOut().head();
            headOut.setValue("CorpNo_", this.getCorpNo());
            headOut.copyValues(cdsTranH.current(), "TBNo_", "TBDate_", "TB_");
            headOut.setValue("SupCode_", deptCode);
            new QueueCP().request_创建(this, headOut);
        }
        return true;
    }

    /**
     * Returns the ManageNo_ of order ordNo in the current corp, or "" when the number is empty or
     * no order is found. Callers treat "" as an error.
     */
    private String getOrdManageNo(String ordNo) {
        if (Utils.isEmpty(ordNo))
            return "";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ManageNo_ from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), ordNo);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    /**
     * Prefers the part's CostUP_ and falls back to InUP_ when the cost is exactly 0. For example,
     * cost 0 and purchase price 12 give 12. An unknown part gives 0.
     */
    private double getProductCostPrice(IHandle handle, String partCode) {
        double value = 0;
        PartinfoEntity item = EntityQuery
                .findOne(handle, PartinfoEntity.class, partCode)
                .orElse(null);
        if (item != null) {
            value = item.getCostUP_();
            if (value == 0d)
                value = item.getInUP_();
        }
        return value;
    }

    /**
     * Voids a receipt that is still a draft. Voided or confirmed receipts are refused. It marks
     * the head −1, adjusts MRP make quantities only for lines without an order number, and deletes
     * the receipt's lot records. Stock quantities are not touched, because a draft never posted
     * them.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(this, "stock.tran.ad");
        DataValidateException.stopRun("您没有完工入库单作废权限，不允许作废单据！", !ps.isRecycle());
        // 读取此单据信息
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以重复作废单据！");
        // 已生效的单据不允许直接作废
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException("您不可以直接作废已生效的单据！");

        cdsTranH.edit(); // 单头更新状态
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // Lines with an order number are skipped. Only lines without one get −Num_ booked
            // against the MRP make quantity.
            if (!(cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))))
                continue;
            // 更新进出仓
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            data.setMakeNum(cdsTranB.getDouble("Num_") * -1);
        }
        um.execute();

        LotNo_AD bean = Application.getBean(this, LotNo_AD.class);
        // 删除此单据的批号记录
        bean.delete(this, tbNo);

        String tempStr = String.format("%s 作废了草稿状态的完工入库单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * For month ym, sums confirmed AD and BA line quantities that carry a WKNo_, grouped by type,
     * part and customer. Each group is expanded through the part's BOM into material quantities.
     * AD groups add to standard_num_ and BA groups add to use_num_, giving profit_num_ and
     * profit_precent_ per material. The result is sorted by class, description and spec.
     */
    @DataValidate(value = "ym", name = "年月")
    public DataSet calculateMonth(IHandle handle, DataRow headIn) {
        // 实际使用量/标准使用量
        // [年月, 商品代码,分类编号,工单数量,标准用量,实际用量,盈余量,盈余率]
        FastDate date = new FastDate(headIn.getString("ym"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ordh.CusCode_,p.Code_,h.TB_,sum(b.Num_) as Num_ from %s h", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        query.add("inner join %s ordh on b.CorpNo_=ordh.CorpNo_ and b.OrdNo_=ordh.TBNo_", "OrdH");
        query.add("inner join %s ordb on b.CorpNo_ = ordb.CorpNo_ and b.OrdNo_=ordb.TBNo_ and b.OrdIt_=ordb.It_", "OrdB");
        query.add("inner join %s p on ordb.CorpNo_=p.CorpNo_ and ordb.PartCode_=p.Code_", "PartInfo");

        SqlWhere where = query.addWhere(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", date.toMonthBof(), date.toMonthEof())
                .in("h.TB_", List.of(TBType.AD.name(), TBType.BA.name()))
                .eq("h.Status_", 1)
                .isNull("b.WKNo_", false)
                .neq("b.WKNo_", "");
        if (headIn.hasValue("partCode")) {
            where.eq("p.Code_", headIn.getString("partCode"));
        }
        where.eq("p.Class1_")
                .eq("p.Class2_")
                .eq("p.Class3_");
        where.build();

        // 按单别、商品与客户合并
        query.add("group by h.TB_,b.PartCode_,ordh.CusCode_");
        // Sorting by type puts AD groups before BA groups, so each material's standard quantity is
        // already summed when a BA group computes the surplus from it.
        query.add("order by h.TB_");
        query.openReadonly();

        DataSet dataOut = new DataSet();
        HashMap<String, DataSet> map = new HashMap<>();

        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        while (query.fetch()) {
            String partCode = query.getString("Code_");
            String cusCode = query.getString("CusCode_");

            // 独立配置 key ：商品 + 客户别
            String key = String.join("-", partCode, cusCode);

            // BOMs are cached per part-customer key. A customer-specific BOM wins. When there is
            // none, the generic BOM with a blank customer is loaded once and cached under the part
            // code as well, so later customers of the same part reuse it.
            DataSet cdsBOM;
            if (!map.containsKey(key)) {
                BuildQuery f1 = new BuildQuery(handle);
                f1.byField("a.CorpNo_", handle.getCorpNo());
                f1.byField("a.PartCode_", partCode);
                f1.byField("b.Final_", true);
                f1.byField("h.CusCode_", cusCode);
                f1.add("select b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_");
                f1.add("from %s a", "BOMB");
                f1.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
                f1.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
                cdsBOM = f1.openReadonly();
                // 客户专用BOM不存在时，取通用BOM并以商品代码缓存
                if (cdsBOM.eof()) {
                    if (!map.containsKey(partCode)) {
                        BuildQuery f2 = new BuildQuery(handle);
                        f2.byField("a.CorpNo_", handle.getCorpNo());
                        f2.byField("a.PartCode_", partCode);
                        f2.byField("b.Final_", true);
                        f2.byParam("ltrim(rtrim(h.CusCode_))=''");
                        f2.add("select b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_");
                        f2.add("from %s a", "BOMB");
                        f2.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
                        f2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
                        cdsBOM = f2.openReadonly();
                        map.put(partCode, cdsBOM);
                    } else {
                        cdsBOM = map.get(partCode);
                    }
                }
                map.put(key, cdsBOM);

                while (cdsBOM.fetch()) {
                    String materialPartCode = cdsBOM.getString("PartCode_");
                    Optional<PartinfoEntity> optional = partList.get(materialPartCode);
                    if (optional.isPresent()) {
                        PartinfoEntity item = optional.get();
                        cdsBOM.setValue("Desc_", item.getDesc_());
                        cdsBOM.setValue("Spec_", item.getSpec_());
                        cdsBOM.setValue("Class1_", item.getClass1_());
                        cdsBOM.setValue("Class2_", item.getClass2_());
                        cdsBOM.setValue("Class3_", item.getClass3_());
                        cdsBOM.setValue("Unit_", item.getUnit_());
                    }

                    // 按小类过滤
                    if (headIn.hasValue("SubClass1_") && !Objects.equals(headIn.getString("SubClass1_"), cdsBOM.getString("Class1_"))) {
                        cdsBOM.delete();
                        continue;
                    }
                    if (headIn.hasValue("SubClass2_") && !Objects.equals(headIn.getString("SubClass2_"), cdsBOM.getString("Class2_"))) {
                        cdsBOM.delete();
                        continue;
                    }
                    if (headIn.hasValue("SubClass3_") && !Objects.equals(headIn.getString("SubClass3_"), cdsBOM.getString("Class3_"))) {
                        cdsBOM.delete();
                        continue;
                    }

                    if (headIn.hasValue("subCode") && !Objects.equals(headIn.getString("subCode"), cdsBOM.getString("PartCode_"))) {
                        cdsBOM.delete();
                    }
                }
            } else {
                cdsBOM = map.get(key);
            }

            if (!map.containsKey(key)) {
                if (map.containsKey(partCode)) {
                    cdsBOM = map.get(partCode);
                } else {
                    continue;
                }
            }
            double num = query.getDouble("Num_");
            // 按物料件数，构造成本单身的用料
            for (cdsBOM.first(); cdsBOM.fetch(); ) {
                String materialCode = cdsBOM.getString("PartCode_");

                // 获取物料的去位数，从物料定义取，而不是BOM取
                int point = ObvoroCommon.getPoint(handle, cdsBOM.getString("Unit_"));
                // The material quantity is num × AssNum_ / BaseNum_ × (1 + LoseRate_) +
                // FixedLoss_, rounded to the unit's decimals. For example, 100 × 2 / 1 × 1.05 + 1
                // = 211.
                double materialNum = Utils.roundTo(num * cdsBOM.getDouble("AssNum_") / cdsBOM.getDouble("BaseNum_")
                        * (1 + cdsBOM.getDouble("LoseRate_")) + cdsBOM.getDouble("FixedLoss_"), -point);
                // 追加明细
                if (!dataOut.locate("PartCode_", materialCode)) {
                    dataOut.append();
                    dataOut.setValue("Desc_", cdsBOM.getString("Desc_"));
                    dataOut.setValue("Spec_", cdsBOM.getString("Spec_"));
                    dataOut.setValue("PartCode_", cdsBOM.getString("PartCode_"));
                    dataOut.setValue("Unit_", cdsBOM.getString("Unit_"));
                    dataOut.setValue("Class1_", cdsBOM.getString("Class1_"));
                    dataOut.setValue("Class2_", cdsBOM.getString("Class2_"));
                    dataOut.setValue("Class3_", cdsBOM.getString("Class3_"));
                }

                String tb = query.getString("TB_");
                if (TBType.AD.name().equals(tb)) {
                    // 存入AD单据的标准量
                    dataOut.setValue("standard_num_", dataOut.getDouble("standard_num_") + materialNum);
                } else {
                    dataOut.setValue("use_num_", dataOut.getDouble("use_num_") + materialNum);

                    // The surplus is standard minus actual, and the rate is that ratio rounded to
                    // two decimals, times 100. For example, standard 211 and actual 200 give 11,
                    // and 11 / 211 ≈ 0.0521, which rounds to 0.05 and becomes 5. A standard of 0
                    // gives a rate of 0.
                    double standardNum = dataOut.getDouble("standard_num_");
                    double profitNum = standardNum - dataOut.getDouble("use_num_");

                    // 盈余量 = 标准用量-BA实际用量
                    dataOut.setValue("profit_num_", profitNum);

                    // 盈余率 = 盈余量/标准用量
                    double profitPrecent = standardNum > 0 ? Utils.roundTo(profitNum / standardNum, -2) * 100 : 0;
                    dataOut.setValue("profit_precent_", profitPrecent);
                }
            }
        }
        // 按大小分类、品名、规格
        dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_");
        return dataOut.setOk();
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode when run on its own.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppTranAD.class);
    }

    /**
     * Plugin hook for revert. When any implementation is registered, each one is called for every
     * lot-tracked line with the lot bean and a row of part, order, receipt, description and
     * ManageNo_ values, in place of the built-in lot reversal.
     */
    public interface TAppTranAD_UpdateStatus0Impl extends PluginsImpl {
        void UpdateStatus0_updateNum_Status(IHandle handle, LotNo_AD bean, DataRow row) throws Exception;
    }

    /**
     * Plugin hook for confirmation. attachData runs once before the lines and may add values to
     * the row that starts with DeptCode_. saveToLotNoAD runs for each lot-tracked line in place of
     * the built-in lot saving, with part, order, quantity, receipt, customer, date and warehouse
     * values.
     */
    public interface TAppTranAD_UpdateStatus1Impl extends PluginsImpl {
        void UpdateStatus1_saveToLotNoAD(IHandle handle, LotNo_AD bean, DataRow row) throws Exception;

        void UpdateStatus1_attachData(IHandle handle, DataRow row) throws Exception;
    }
}
