/*
 * Serves the rows of t_mrp_bom_detail for the caller's corp. It lists them with stock figures and
 * a suggested purchase quantity, edits and duplicates them, moves them between review states, and
 * turns approved rows into purchase (DA) and production (MK) orders. Order creation and status
 * changes both end by recomputing the same shared state: pur_status_ on each detail row, process_
 * on the level's row and final_ on the next level's row in t_mrp_bom_total, and ToDA_ on the OrdH
 * header of each source order. Purchase rows are grouped onto one header per run of consecutive
 * rows with the same supplier, lead days and order number. Production rows are grouped the same
 * way by department, lead days and order. A change to a row's quantity is queued as an ExportBom
 * message.
 */
package site.obvoro.manufacture.mr.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.ui.plugins.PluginsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.DADefaultSupCode;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.services.TAppCusInfo;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.plugins.MakeList_toDA_executeImpl;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetMrpNum;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.CreatePur;
import site.obvoro.manufacture.mr.forms.ExportBomData;
import site.obvoro.manufacture.mr.forms.QueueExportBom;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Each public method takes the caller's IHandle, which supplies the corp number, user and session,
 * and every query in this class filters on that corp number.
 */
@Component
public class SvrMrpBomDetail implements IService {

    /**
     * Lists detail rows with part and parent descriptions, then adds Stock_, balanceNum and, for
     * rows still at status 0, ReqNum. The head fields mrpNo, level, pur_status_ and MaxRecord_ are
     * optional filters. With none of them set, all rows of the corp come back.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws PartNotFindException {
        String mrpNo = headIn.getString("mrpNo");
        // 获取查询条件
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("mrpNo"))
            f.byField("b.mrp_no_", mrpNo);
        if (headIn.hasValue("level"))
            f.byField("b.level_", headIn.getString("level"));
        if (headIn.hasValue("pur_status_"))
            f.byField("b.pur_status_", headIn.getString("pur_status_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // PartInfo is joined twice, once for the row's own part and once (as PDesc, PSpec, PUnit)
        // for its parent. Because both are inner joins, a row whose part or parent code has no
        // PartInfo record is dropped from the result.
        f.add("select b.*,pi.Desc_,pi.Spec_,pi.BomLevel_,pi.Unit_,pt.Desc_ as PDesc,pt.Spec_ as PSpec,pt.Unit_ as PUnit");
        f.add("from %s b ", "t_mrp_bom_detail");
        f.add("inner join %s pi on pi.CorpNo_=b.corp_no_ and pi.Code_=b.part_code_", "PartInfo");
        f.add("inner join %s pt on pt.CorpNo_=b.corp_no_ and pt.Code_=b.parent_code_", "PartInfo");
        f.setOrderText("order by b.mrp_no_,b.mrp_it_,b.level_,b.part_code_ ");
        DataSet dataOut = f.openReadonly();

        // The first pass registers only the parts of status 0 rows with GetMrpNum, so their MRP
        // figures can be fetched together before the second pass reads them back through lookup.
        GetMrpNum mrp = new GetMrpNum(handle);
        for (DataRow rs : dataOut) {
            if (rs.getInt("pur_status_") == 0) {
                mrp.prepare(rs.getString("part_code_"));
            }
        }
        while (dataOut.fetch()) {
            String partCode = dataOut.getString("part_code_");
            DataRow rs = mrp.lookup(partCode);
            dataOut.setValue("Stock_", rs.getDouble("Stock_"));
            // balanceNum is the part's MRP balance minus this row's own demand. For example, a
            // balance of 50 with num_ 80 gives -30, which reqNum then turns into a purchase
            // suggestion.
            double balanceNum = mrp.getBalanceNum(partCode) - dataOut.getDouble("num_");
            dataOut.setValue("balanceNum", balanceNum);
            // ReqNum is only filled for rows still waiting for review (status 0); rows at any
            // other status keep just Stock_ and balanceNum.
            if (dataOut.getInt("pur_status_") == 0)
                dataOut.setValue("ReqNum", reqNum(handle, partCode, balanceNum));
        }
        return dataOut.setState(1);
    }

    /**
     * Computes a suggested purchase quantity from the part's MRP settings. It returns 0 when
     * balanceNum is zero or positive, so only a shortfall produces a suggestion.
     */
    private double reqNum(IHandle handle, String partCode, double balanceNum) throws PartNotFindException {
        GetMrpNum mrp = new GetMrpNum(handle);
        DataRow rs = mrp.lookup(partCode);
        if (balanceNum >= 0)
            return 0;

        // Refills to MaxStock_ less WarnNum_ and covers the shortfall. For example, MaxStock_ 100,
        // WarnNum_ 20 and balance -30 give 100 - 20 + 30 = 110.
        double reqNum = rs.getDouble("MaxStock_") - rs.getDouble("WarnNum_") - balanceNum;
        // 处理采购位数
        if (rs.getBoolean("BoxPurchase_")) {
            double boxNum = rs.getDouble("BoxNum_");
            // Box rounding only applies when BoxPurchase_ is set and BoxNum_ is above 1. With a
            // max stock it rounds down to whole boxes (110 with boxes of 12 gives 9 x 12 = 108).
            // With MaxStock_ 0 it rounds up, so a shortfall of 30 becomes 3 x 12 = 36.
            if (boxNum > 1) {
                if (rs.getDouble("MaxStock_") != 0) {
                    reqNum = Utils.trunc(reqNum / boxNum) * boxNum;
                } else {
                    reqNum = Utils.ceil(reqNum / boxNum) * boxNum;
                }
            }
        }
        return reqNum;
    }

    /**
     * Updates num_ and reqNum_ on stored detail rows, matched by UID_ within the corp. UIDs that
     * match no row are skipped without error.
     */
    public boolean save(IHandle handle, DataSet dataIn) throws WorkingException, TBNoNotFindException {
        while (dataIn.fetch()) {
            // 根据uid找到相应的表头
            MysqlQuery cdsDetail = new MysqlQuery(handle);
            cdsDetail.add("select * from %s", "t_mrp_bom_detail");
            // UID_ is written into the SQL as an integer read from the input row, so the stored
            // row must match that numeric UID.
            cdsDetail.add("where corp_no_='%s' and UID_=%s", handle.getCorpNo(), dataIn.getInt("UID_"));
            cdsDetail.open();
            if (cdsDetail.eof())
                continue;
            // 更新需求
            double oldNum = cdsDetail.getDouble("num_");
            // oldNum is kept before the edit because the difference between the old and new demand
            // is what gets queued below.
            double num = dataIn.getDouble("num_");
            // 当状态为已生成时不允许修改
            if (cdsDetail.getInt("pur_status_") != 0)
                throw new WorkingException("只允许修改待审核的产品！");
            cdsDetail.edit();
            cdsDetail.setValue("num_", num);
            cdsDetail.setValue("reqNum_", dataIn.getDouble("reqNum_"));
            cdsDetail.post();
            // 若需求数有变化，则需要重发ExportBom接口通知MRP
            if (oldNum != num) {
                // 找到表头
                MysqlQuery OrdH = new MysqlQuery(handle);
                // The source order header is read only for its CusCode_, which the ExportBom
                // message carries. An order number missing from OrdH stops the call with
                // TBNoNotFindException.
                OrdH.add("select CusCode_ from %s", "OrdH");
                OrdH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), cdsDetail.getString("make_no_"));
                OrdH.openReadonly();
                // 抛异常
                if (OrdH.eof())
                    throw new TBNoNotFindException(cdsDetail.getString("make_no_"));
                // 发送ExportBom接口通知MRP
                QueueExportBom export = new QueueExportBom();
                // The message carries the change in demand rather than the new total. For example,
                // num_ going from 100 to 120 sends +20, and 120 to 90 sends -30.
                export.appendToLocal(handle, new ExportBomData(cdsDetail.getString("mrp_no_"),
                        cdsDetail.getInt("mrp_it_"), cdsDetail.getString("make_no_"), cdsDetail.getInt("make_it_"),
                        cdsDetail.getString("part_code_"), cdsDetail.getInt("level_"), num - oldNum,
                        cdsDetail.getString("parent_code_"), OrdH.getString("CusCode_")));
            }
        }
        // Returns true whenever no exception is thrown, including when no input row matched a
        // stored row.
        return true;
    }

    /**
     * Duplicates one detail row, identified by UID_, inside a transaction. A missing UID_ or a row
     * that cannot be found stops the call with DataValidateException. The result is an empty
     * DataSet with state 1.
     */
    public DataSet copy(IHandle handle, DataRow dataIn) throws DataValidateException {
        DataValidateException.stopRun("明细的UID不允许为空！", !dataIn.hasValue("UID_"));
        int uid = dataIn.getInt("UID_");

        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s ", "t_mrp_bom_detail");
            ds.add("where corp_no_='%s' and UID_='%s'", handle.getCorpNo(), uid);
            ds.open();
            DataValidateException.stopRun("明细不存在", ds.eof());
            // The original row is captured before append, then every field of the query is copied
            // into the new record and posted before the commit.
            DataRow originItem = ds.current();
            ds.append();
            ds.copyRecord(originItem, ds.fields());
            ds.post();
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Turns the chosen detail rows (UID_ in the body; mrpNo, level, DeptCode_ and choose in the
     * head) into purchase orders and, when choose is set, into production orders. The returned
     * dataOut holds one TBNo_ row per order created. All writes share one transaction that is
     * committed at the end.
     */
    public DataSet createDAorMK(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        String mrpNo = dataIn.head().getString("mrpNo");
        int level = dataIn.head().getInt("level");
        String deptCode = dataIn.head().getString("DeptCode_");
        boolean choose = dataIn.head().getBoolean("choose");
        try (Transaction tx = new Transaction(handle)) {
            // 找到表头数据
            List<String> uids = new ArrayList<>();
            for (DataRow rs : dataIn) {
                uids.add(rs.getString("UID_"));
            }
            BuildQuery f = new BuildQuery(handle);
            f.byField("mb.corp_no_", handle.getCorpNo());

            f.byRange("mb.UID_", uids.toArray(new String[0]));
            f.add("select mb.*,pi.SupCode_,pi.LastSupCode_,pi.PurFrontDay_,pi.BomLevel_,pi.CWCode_,pi.DeptCode_");
            f.add("from %s mb", "t_mrp_bom_detail");
            f.add("inner join %s pi on pi.CorpNo_=mb.corp_no_ and pi.Code_=mb.part_code_", "PartInfo");
            // The grouping below only compares each row with the one before it. Sorting by
            // supplier fields and lead days brings matching rows together, but make_no_ is not in
            // the sort, so rows of different orders that alternate start separate headers.
            f.setOrderText("order by pi.SupCode_,pi.LastSupCode_,pi.PurFrontDay_,pi.BomLevel_");
            MysqlQuery cdsList = f.open();
            // 当前单据编号
            DataSet dataOut = new DataSet();
            // 取得制单币别
            CurrencyRate currencyRate = new CurrencyRate();
            // 取用户配置仓库--默认仓库
            String whCode = DefaultCWCode.getString(handle);
            CreatePur pur = new CreatePur(handle);
            // The corp default warehouse is replaced by the user's LocalDefaultWHIn option,
            // fetched from the central admin service. The replacement only happens when the call
            // succeeds and returns a non-empty Value_; otherwise the corp default stands.
            ServiceSign svr = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(handle),
                    DataRow.of("UserCode_", handle.getUserCode(), "Code_", Application.getBean(LocalDefaultWHIn.class).getKey()));
            if (svr.isOk()) {
                if (!svr.dataOut().eof()) {
                    String value = svr.dataOut().getString("Value_");
                    if (!Utils.isEmpty(value)) {
                        whCode = value;
                    }
                }
            }
            // These fields track the purchase header being filled. The last supplier, lead days
            // and order form the grouping key, store holds the open DA document, and uidList
            // collects the UIDs placed on that header so their status is written when the header
            // changes.
            String lastSupCode = "", lastPurFrontDay = "", lastOrdNo1 = "";
            TBStore store = null;
            DataSet items = new DataSet();
            // isOrderMenu decides two things later: whether the supplier's own currency is used,
            // and whether the catalogue purchase price can fill in a zero price.
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(handle);
            DataSet uidList = new DataSet();
            cdsList.first();
            while (cdsList.fetch()) {
                String partCode = cdsList.getString("part_code_");
                // 若状态不为"0:待审核"则跳过
                if (cdsList.getInt("pur_status_") != 0)
                    continue;
                // 取需求数
                double reqNum = cdsList.getDouble("reqNum_");
                // 若需求数量不大于0，不处理
                if (reqNum <= 0)
                    continue;
                // 在OrdH中找到ManageNo_
                String ordNo = cdsList.getString("make_no_");
                // Rows that are not at status 0 or have no positive reqNum_ were skipped above.
                // Every remaining row must have its make_no_ in OrdH, or TBNoNotFindException
                // aborts the whole run.
                MysqlQuery cdsOrd = new MysqlQuery(handle);
                cdsOrd.add("select ManageNo_ from %s", "OrdH");
                cdsOrd.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), ordNo);
                cdsOrd.open();
                // 抛异常
                if (cdsOrd.eof())
                    throw new TBNoNotFindException(ordNo);
                // An empty ManageNo_ on the order falls back to the order number itself, so the
                // purchase header always gets a reference.
                String manageNo = "".equals(cdsOrd.getString("ManageNo_")) ? ordNo : cdsOrd.getString("ManageNo_");
                // When choose is set, parts with BomLevel_ from 1 to 9 are set aside in items for
                // production orders and get no purchase line. Their status is changed later, when
                // their production order is written.
                if (choose && cdsList.getInt("BomLevel_") > 0 && cdsList.getInt("BomLevel_") < 10) {
                    items.append();
                    items.setValue("PartCode_", partCode);
                    items.setValue("ReqNum_", reqNum);
                    items.setValue("SupCode_", cdsList.getString("SupCode_"));
                    items.setValue("DeptCode_", cdsList.getString("DeptCode_"));
                    items.setValue("PurFrontDay_", cdsList.getString("PurFrontDay_"));
                    items.setValue("ManageNo_", manageNo);
                    items.setValue("OrdNo_", ordNo);
                    items.setValue("UID_", cdsList.getString("UID_"));
                    continue;
                }
                // 若需要取OrdB下相应让生产提醒，则找到OrdB的数据
                MysqlQuery cdsOrdB = null;
                // The OrdB lines of the source order are loaded per row only when a
                // MakeList_toDA_executeImpl plugin exists; getMKRemark uses them to fill the line
                // remark.
                Optional<MakeList_toDA_executeImpl> one = PluginsFactory.getPluginsOne(handle, MakeList_toDA_executeImpl.class);
                boolean getMKRemark = one.isPresent();
                if (getMKRemark) {
                    cdsOrdB = new MysqlQuery(handle);
                    cdsOrdB.add("select * from %s", "OrdB");
                    cdsOrdB.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), ordNo);
                    cdsOrdB.open();
                }
                // --直接下单--
                // 取默认仓库--从明细StoreCode_,若空则取采购入库对应的仓库
                String cwCode = cdsList.getString("CWCode_");
                String purFrontDay = cdsList.getString("PurFrontDay_");

                // The supplier is chosen in this order: the part's main supplier, then its last
                // supplier, then the corp's DADefaultSupCode. An empty result stops the run, and a
                // code not found in SupInfo throws SupNotFindException.
                String curSupCode;
                if (!"".equals(cdsList.getString("SupCode_"))) {
                    // 取主要供应商
                    curSupCode = cdsList.getString("SupCode_");
                } else if (!"".equals(cdsList.getString("LastSupCode_"))) {
                    // 若无，则取最后供应商
                    curSupCode = cdsList.getString("LastSupCode_");
                } else {
                    // 获取默认供应商
                    curSupCode = Application.getBean(DADefaultSupCode.class).getValue(handle);
                }

                if ("".equals(curSupCode))
                    throw new WorkingException(String.format("商品编号 %s 没有找到可下单的供应商，作业停止！", partCode));

                // 验证供应商是否存在
                EntityQuery.findOne(handle, SupInfoEntity.class, curSupCode).orElseThrow(() -> new SupNotFindException(curSupCode));

                String currency;
                // 启用汇率菜单时取供应商币别
                if (isOrderMenu) {
                    // With the exchange-rate menu on, the currency comes from the supplier record.
                    // Otherwise the corp's main currency is used, and an empty value from either
                    // source falls back to DefaultCurrency().
                    SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, curSupCode).orElseThrow(() -> new SupNotFindException(curSupCode));
                    currency = supInfo.getCurrency_();
                } else {
                    // 主币
                    currency = currencyRate.getDefaultCurrency(handle);
                }
                if (Utils.isEmpty(currency)) {
                    currency = currencyRate.DefaultCurrency();
                }

                // The exchange rate is the currency's NewRate_. If no CurrencyHead record exists
                // it is 1.0.
                double exRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency).map(CurrencyHeadEntity::getNewRate_).orElse(1.0D);
                // 当供应商、采购天期、订单号不一致时，生成新单
                if (!lastSupCode.equals(curSupCode) || !lastPurFrontDay.equals(purFrontDay) || !lastOrdNo1.equals(ordNo)) {
                    // The last keys start empty and curSupCode can never be empty here, so the
                    // first processed row always opens a header. Before a new header opens, the
                    // previous one is saved and its UIDs are passed to updateMakelistB with their
                    // order number.
                    if (store != null) {
                        store.save();
                    }
                    if (uidList.size() > 0) {
                        uidList.head().setValue("OrdNo_", lastOrdNo1);
                        updateMakelistB(handle, uidList, mrpNo, level);
                        uidList.clear();
                    }
                    // 创建采购表头,生成单号及ID
                    store = TBFactory.getBean(handle, TBType.DA);
                    // When the corp belongs to another corp code, the new DA number is built with
                    // that code; otherwise the plain DA sequence is used.
                    String corpCode = ObvoroCommon.getBelongCorpCode(handle);
                    String newTBNo;
                    if ("".equals(corpCode)) {
                        newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
                    } else {
                        newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DA, corpCode);
                    }
                    store.open(newTBNo);
                    MysqlQuery cdsTranH = store.getQuery(0);
                    pur.appendPurH(cdsTranH, newTBNo, curSupCode, manageNo, whCode);
                    // Reopens the header appended by appendPurH so the fields below can be set.
                    // ReceiveDate_ is TBDate_ plus PurFrontDay_ days, so a lead of 7 puts it 7
                    // days later; Integer.parseInt throws NumberFormatException when PurFrontDay_
                    // is empty or not a whole number.
                    cdsTranH.edit();
                    // 计算收货日期
                    cdsTranH.setValue("ReceiveDate_",
                            cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay)).getDate());
                    // 指定帐套以商品预设仓库作为采购单仓库
                    if ("214007".equals(handle.getCorpNo())) {
                        // For corp 214007 the header warehouse is the part's CWCode_ as stored,
                        // replacing the user or corp default set by appendPurH.
                        cdsTranH.setValue("WHCode_", cwCode);
                    }
                    cdsTranH.setValue("Currency_", currency);
                    cdsTranH.setValue("ExRate_", exRate);
                    cdsTranH.setValue("MakeToDA_", true);
                    // 填写出货单凭号
                    cdsTranH.setValue("MakeNo_", mrpNo);
                    cdsTranH.post();
                }
                // The keys are stored after the header check, so the next row is compared against
                // this row's supplier, lead days and order.
                lastSupCode = curSupCode;
                lastPurFrontDay = purFrontDay;
                lastOrdNo1 = ordNo;
                // 单价取供应商单价，若为0，则取商品目录中进价

                double inUP = 0;
                // The unit price uses the supplier's price list. A foreign currency takes the
                // quantity-based price for that currency through get(). The main currency tries
                // the quantity-based price, then the base price, and otherwise keeps 0.
                GetSupProductPrice price = new GetSupProductPrice(handle, lastSupCode);
                price.prepare(partCode);
                // 找到供应商最后单价
                if (!currency.equals(currencyRate.DefaultCurrency())) {
                    inUP = price.of(partCode).orGetCDPrice(currency, reqNum).get();
                } else {
                    inUP = price.of(partCode).orGetCDPrice(reqNum).orGetBasePrice().orElse(inUP);
                }
                // A zero price is filled from the PartInfo purchase price only when the
                // exchange-rate menu is off. A part that cannot be found leaves the price at 0.
                if (inUP == 0 && !isOrderMenu) {
                    PartinfoEntity part = new GetPartInfo(handle).lookup(partCode);
                    inUP = part != null ? part.getInUP_() : 0;
                }
                // The UpdateManager books stock totals for the current month. It is handed to
                // appendPurB and executed only after the line and any remark or box-price edits
                // are posted.
                UpdateManager um = new UpdateManager(handle);
                um.setBookMonth(new Datetime().getYearMonth());
                um.addBook(new StockTotalBook());
                // 插入表身采购单身
                String tbNo = store.getQuery(0).getString("TBNo_");
                // Number and receive date are read back from the header of the store, so each line
                // gets the date calculated when that header was opened.
                FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
                MysqlQuery cdsTranB = store.getQuery(1);
                Optional<StockCWListEntity> entity = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode);
                // 若明细的仓库不为空，插入仓库位,否则取出库的
                if (!"".equals(cwCode) && !entity.isEmpty())
                    pur.appendPurB(cdsTranB, um, tbNo, partCode, reqNum, inUP, false, receiveDate, "", cwCode, "", 0, true);
                else
                    pur.appendPurB(cdsTranB, um, tbNo, partCode, reqNum, inUP, false, receiveDate, "", whCode, "", 0, true);
                // The remark collects order-line remarks for the BOM parts of this item; cdsOrdB
                // is only non-null when getMKRemark is true.
                if (getMKRemark) {
                    cdsTranB.edit();
                    cdsTranB.setValue("Remark_", getMKRemark(handle, cdsOrdB, partCode));
                    cdsTranB.post();
                }
                // 启用多单位报价时，按包装单位取单价
                if (multiQuote) {
                    // With multi-unit quoting, the box price comes from the supplier price for the
                    // package unit Unit1_, falling back to the unit price times Rate1_. For
                    // example, 2.5 x 12 gives 30. The box amount is that price times Num1_.
                    cdsTranB.edit();
                    if (!currency.equals(currencyRate.DefaultCurrency())) {
                        cdsTranB.setValue("BoxOriUP_",
                                price.of(partCode).orGetCDPrice(currency, reqNum, cdsTranB.getString("Unit1_"))
                                        .orElse((inUP * cdsTranB.getDouble("Rate1_"))));
                        cdsTranB.setValue("BoxOriAmount_",
                                currencyRate.formatAmount(handle, currency, cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_")));
                    } else {
                        cdsTranB.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(reqNum, cdsTranB.getString("Unit1_"))
                                .orElse(inUP * cdsTranB.getDouble("Rate1_")));
                        // In the main currency the box amount is rounded with Utils.roundTo at
                        // scale -2, while a foreign currency uses that currency's own amount
                        // format.
                        cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_"), -2));
                    }
                    cdsTranB.post();
                }
                // Applies the stock bookings for this line before the next row is processed.
                um.execute();
                // Several lines share one header, so each order number is added to the result only
                // once.
                if (!dataOut.locate("TBNo_", tbNo)) {
                    // 添加至返回结果中
                    dataOut.append();
                    dataOut.setValue("TBNo_", tbNo);
                }
                // 回写订单状态：已下单
                cdsList.edit();
                // create_no_ is set on the detail row straight away, but pur_status_ is only set
                // to 1 when uidList is passed to updateMakelistB.
                cdsList.setValue("create_no_", tbNo);
                cdsList.post();
                uidList.append();
                uidList.setValue("UID_", cdsList.getInt("UID_"));
            }
            // Flushes the UIDs of the last header. This call also runs when no purchase line was
            // made; it then changes no row's status but still recomputes the level flags.
            uidList.head().setValue("OrdNo_", lastOrdNo1);
            updateMakelistB(handle, uidList, mrpNo, level);
            // Without choose, having no purchase order is an error. With choose, it is an error
            // only when there is neither a purchase order nor a production item.
            if (!choose) {
                if (dataOut.size() == 0) {
                    throw new WorkingException("没有可供生成的采购订单的内容！");
                }
            } else if (dataOut.size() == 0 && items.size() == 0) {
                throw new WorkingException("没有可供生成的采购订单或者制令订单的内容！");
            }
            // Saves the last header, since inside the loop a store is saved only when the next one
            // opens.
            if (dataOut.size() > 0) {
                store.save();
            }
            if (choose && items.size() > 0) {
                // 生成生产订单
                DataSet newData = new DataSet();
                // These keys group production items the same way the purchase loop does, with
                // department taking the role of supplier.
                String lastPurDay = "", lastPartDept = "", lastOrdNo = "";

                // 取用户配置部门--默认部门
                DataRow tbOptions = AdminServices.TAppTBOptions.DeptDefault
                        .callLocal(handle, DataRow.of("TB_", TBType.MK.name(), "TBName_", "生产订单"))
                        .getHeadOutElseThrow();

                // 指定帐套逐项生成生产订单
                if ("184022".equals(handle.getCorpNo())) {
                    // For corp 184022 each item becomes its own production order. The head's
                    // DeptCode_ is used as the department, and each order is confirmed to status 1
                    // straight away.
                    items.first();
                    while (items.fetch()) {
                        // 商品代码
                        String partCode = items.getString("PartCode_");
                        // 需求数
                        double num = items.getDouble("ReqNum_");
                        // uid
                        int uid = items.getInt("UID_");
                        String purFrontDay = items.getString("PurFrontDay_");
                        String manageNo = items.getString("ManageNo_");
                        String ordNo = items.getString("OrdNo_");
                        // 每项单独生成一张生产订单
                        if (!newData.eof()) {
                            // After append the cursor is on the last row, so the previous
                            // single-item order is cleared before the next item is added.
                            newData.clear();
                        }
                        // 设单头值
                        newData.head().setValue("PurFrontDay_", purFrontDay);
                        newData.head().setValue("OrdNo_", ordNo);
                        newData.head().setValue("ManageNo_", manageNo);
                        // 添加新内容
                        newData.append();
                        newData.setValue("PartCode_", partCode);
                        newData.setValue("ReqNum_", num);
                        newData.setValue("UID_", uid);

                        dataOut.append();
                        // appendMK creates the order and returns its number. That number is
                        // written back to the detail rows as create_no_, and updateMakelistB then
                        // marks them as status 1.
                        dataOut.setValue("TBNo_", appendMK(handle, newData, deptCode, mrpNo));
                        // 回写mrp的BomDetail
                        updateCreateNo(handle, newData, dataOut.getString("TBNo_"));
                        updateMakelistB(handle, newData, mrpNo, level);
                        // 直接确认订单
                        TradeServices.TAppTranOD.update_status.callLocal(handle,
                                DataRow.of("TBNo_", dataOut.getString("TBNo_"), "Status_", 1)).isOkElseThrow();
                    }
                } else {
                    // The other corps sort items by DeptCode_ before grouping. Corp 164003 groups
                    // only by lead days and order; all others also split on department.
                    items.setSort("DeptCode_");
                    items.first();
                    while (items.fetch()) {
                        // 供应商
                        String supCode = items.getString("SupCode_");
                        // 商品代码
                        String partCode = items.getString("PartCode_");
                        // 需求数
                        double num = items.getDouble("ReqNum_");
                        // 采购天期
                        String purFrontDay = items.getString("PurFrontDay_");
                        // 部门
                        String partDept = items.getString("DeptCode_");
                        // uid
                        int uid = items.getInt("UID_");
                        // 取制令单里找到的ManageNo(销售单号)
                        String manageNo = items.getString("ManageNo_");
                        // 订单号
                        String ordNo = items.getString("OrdNo_");
                        // 164003--按采购天期、订单号来判断
                        if ("164003".equals(handle.getCorpNo())) {
                            // When lead days or order change, the items collected so far become
                            // one production order before the new group's head values are set.
                            if (!lastPurDay.equals(purFrontDay) || !lastOrdNo.equals(ordNo)) {
                                // newData有数据时，先生成旧的生产订单
                                if (!newData.eof()) {
                                    dataOut.append();
                                    dataOut.setValue("TBNo_", appendMK(handle, newData, deptCode, mrpNo));
                                    // 回写mrp的BomDetail
                                    updateCreateNo(handle, newData, dataOut.getString("TBNo_"));
                                    updateMakelistB(handle, newData, mrpNo, level);
                                    // 直接确认订单
                                    TradeServices.TAppTranOD.update_status.callLocal(handle,
                                            DataRow.of("TBNo_", dataOut.getString("TBNo_"), "Status_", 1)).isOkElseThrow();
                                    newData.clear();
                                }
                                // 设单头值
                                newData.head().setValue("PurFrontDay_", purFrontDay);
                                newData.head().setValue("OrdNo_", ordNo);
                                newData.head().setValue("ManageNo_", manageNo);
                            }
                        } else {
                            // An empty part department falls back to the MK default department. An
                            // outsourced supplier (Depute_) replaces it with the supplier code,
                            // and if none of these yields a department the run stops.
                            if ("".equals(partDept))
                                partDept = tbOptions.getString("DeptCode_");
                            // 委外供应商以供应商代码作为部门
                            boolean depute = getSupDepute(handle, supCode);
                            if (depute)
                                partDept = supCode;

                            // 若部门未设置,则停止作业
                            if ("".equals(partDept))
                                throw new WorkingException(String.format("商品编号 %s 没有找到可生成生产订单的部门，作业停止！", partCode));

                            // 部门、采购天期或订单号变化时生成新单
                            if (!lastPartDept.equals(partDept) || !lastPurDay.equals(purFrontDay) || !lastOrdNo.equals(ordNo)) {
                                // newData有数据时，先生成旧的生产订单
                                if (!newData.eof()) {
                                    dataOut.append();
                                    // appendMK ignores the department argument for corps other
                                    // than 164003 and 184022 and reads the head's DeptCode_
                                    // instead, so each group uses the department stored when it
                                    // opened.
                                    dataOut.setValue("TBNo_", appendMK(handle, newData, partDept, mrpNo));
                                    // 回写mrp的BomDetail
                                    updateCreateNo(handle, newData, dataOut.getString("TBNo_"));
                                    updateMakelistB(handle, newData, mrpNo, level);
                                    // 直接确认订单
                                    TradeServices.TAppTranOD.update_status.callLocal(handle,
                                            DataRow.of("TBNo_", dataOut.getString("TBNo_"), "Status_", 1)).isOkElseThrow();
                                    newData.clear();
                                }
                                // 设单头值
                                newData.head().setValue("DeptCode_", partDept);
                                newData.head().setValue("PurFrontDay_", purFrontDay);
                                newData.head().setValue("OrdNo_", ordNo);
                                newData.head().setValue("ManageNo_", manageNo);
                            }
                        }
                        // The keys are updated for every item, so the next item is compared with
                        // this one.
                        lastPurDay = purFrontDay;
                        lastPartDept = partDept;
                        lastOrdNo = ordNo;
                        // 添加新内容
                        newData.append();
                        newData.setValue("PartCode_", partCode);
                        newData.setValue("ReqNum_", num);
                        newData.setValue("UID_", uid);
                    }
                    // 结束都需要再插一次数据
                    if (!newData.eof()) {
                        // Writes the group still open when the loop ends, since groups are
                        // otherwise only written when the next one starts.
                        dataOut.append();
                        dataOut.setValue("TBNo_", appendMK(handle, newData, deptCode, mrpNo));
                        // 回写mrp的BomDetail
                        updateCreateNo(handle, newData, dataOut.getString("TBNo_"));
                        updateMakelistB(handle, newData, mrpNo, level);
                        // 直接确认订单
                        TradeServices.TAppTranOD.update_status.callLocal(handle,
                                DataRow.of("TBNo_", dataOut.getString("TBNo_"), "Status_", 1)).isOkElseThrow();
                        newData.clear();
                    }
                }
            }
            // The transaction is committed only after every purchase and production order is
            // written and confirmed.
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Sets pur_status_ 1 on the given UIDs among rows of this MRP number and level, then
     * recomputes the level flags and the ToDA_ of the order named in the head. Returns without
     * changes when the level has no rows.
     */
    private void updateMakelistB(IHandle handle, DataSet dataIn, String mrpNo, int level) {
        String ordNo = dataIn.head().getString("OrdNo_");
        // 获取BomDetail
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        f.byField("mrp_no_", mrpNo);
        f.byField("level_", level);
        f.add("select * from %s", "t_mrp_bom_detail");
        MysqlQuery cdsList = f.open();
        if (cdsList.eof())
            return;

        // 批量更新状态
        dataIn.first();
        // UIDs not found in this level are ignored, so passing an empty set only triggers the
        // recomputation below.
        while (dataIn.fetch()) {
            if (cdsList.locate("UID_", dataIn.getInt("UID_"))) {
                cdsList.edit();
                cdsList.setValue("pur_status_", 1);
                cdsList.post();
            }
        }
        // 是否全部下单
        boolean status = true;
        // status stays true only if no row of the whole level is still at 0. dataSet collects the
        // statuses of the rows that belong to ordNo.
        DataSet dataSet = new DataSet();
        cdsList.first();
        while (cdsList.fetch()) {
            if (cdsList.getInt("pur_status_") == 0) {
                status = false;
            }
            if (ordNo.equals(cdsList.getString("make_no_"))) {
                dataSet.append();
                dataSet.setValue("pur_status_", cdsList.getInt("pur_status_"));
            }
        }
        // process_ on this level's total row and final_ on the next level's row both follow
        // status, so one row left at 0 resets both flags to 0.
        BuildQuery fTotal = new BuildQuery(handle);
        fTotal.byField("corp_no_", handle.getCorpNo());
        fTotal.byField("mrp_no_", mrpNo);
        fTotal.add("select * from %s", "t_mrp_bom_total");
        MysqlQuery cdsTotal = fTotal.open();
        while (cdsTotal.fetch()) {
            if (cdsTotal.locate("level_", level)) {
                cdsTotal.edit();
                if (status) {
                    // 当前层级整层已下单
                    cdsTotal.setValue("process_", 1);
                } else {
                    cdsTotal.setValue("process_", 0);
                }
                cdsTotal.post();
            }
            if (cdsTotal.locate("level_", level + 1)) {
                cdsTotal.edit();
                if (status) {
                    // 下层已下单或本层是自制品，整层已完成描料
                    cdsTotal.setValue("final_", 1);
                } else {
                    cdsTotal.setValue("final_", 0);
                }
                cdsTotal.post();
            }
        }
        // 获取OrdH
        MysqlQuery cdsOrdH = new MysqlQuery(handle);
        cdsOrdH.add("select * from %s", "OrdH");
        cdsOrdH.add("where CorpNo_='%s'", handle.getCorpNo());
        cdsOrdH.add("and TBNo_='%s'", ordNo);
        cdsOrdH.open();
        if (!cdsOrdH.eof()) {
            // Counts the order's row statuses by value. Any 0 gives ToDA_ 0; otherwise any 1 gives
            // 1; otherwise 2. For example, statuses 1 and 2 give 1, and 2 and 2 give 2.
            CountRecord count = new CountRecord(dataSet).run(rs -> rs.getString("pur_status_"));
            cdsOrdH.edit();
            if (count.getCount("0") > 0) {
                // 存在未审核
                cdsOrdH.setValue("ToDA_", 0);
            } else if (count.getCount("1") > 0) {
                // 不存在未审核，存在启用未下单走生产订单
                cdsOrdH.setValue("ToDA_", 1);
            } else {
                // 不存在未审核，不存在启用未下单
                cdsOrdH.setValue("ToDA_", 2);
            }
            cdsOrdH.post();
        }
    }

    /**
     * Builds the production order header and lines, then posts them through the local
     * TAppTranOD_append service and returns the TBNo_ from its head output. A failure in that
     * service is raised by getHeadOutElseThrow.
     */
    private String appendMK(IHandle handle, DataSet items, String deptCode, String makeNo) throws ServiceException, UserNotFindException, DataValidateException {
        // 创建生产表头,生成单号及ID
        DataSet dataIn = new DataSet();
        String ordNo = items.head().getString("OrdNo_");
        // Corps 164003 and 184022 use the department passed in; other corps use the DeptCode_
        // stored on the items head.
        if ("164003".equals(handle.getCorpNo()) || "184022".equals(handle.getCorpNo())) {
            createMKH(handle, dataIn, items.head().getString("ManageNo_"), deptCode, items.head().getInt("PurFrontDay_"), ordNo, makeNo);
        } else {
            createMKH(handle, dataIn, items.head().getString("ManageNo_"), items.head().getString("DeptCode_"), items.head().getInt("PurFrontDay_"), ordNo, makeNo);
        }
        createMKB(handle, dataIn, items);
        // The order is created at the status set in createMKH; the callers confirm it afterwards
        // with a separate status update.
        return TradeServices.TAppTranOD_append.execute.callLocal(handle, dataIn).getHeadOutElseThrow().getString("TBNo_");
    }

    /**
     * Fills the production order header. The customer comes from the production default customer,
     * the delivery date is today plus purFrontDay days, and the salesperson is the current user
     * unless the customer record names one. Currency, tax, pay type and rate are fixed values.
     */
    private void createMKH(IHandle handle, DataSet dataIn, String manageNo, String deptCode, int purFrontDay,
                           String ordNo, String makeNo) throws CusNotFindException, UserNotFindException, WorkingException {
        // 取用户配置仓库--默认仓库
        String whCode = DefaultCWCode.getString(handle);
        DataRow head = dataIn.head();
        // The default production customer is read from TAppCusInfo, which is asked for a default
        // named customer through CusMKDefault.
        TAppCusInfo cusInfo = Application.getBean(handle, TAppCusInfo.class);
        cusInfo.dataIn().head().setValue("CusName_", "生产客户");
        cusInfo.CusMKDefault();
        String cusCode = cusInfo.dataOut().head().getString("CusCode_");
        // 指定帐套取原订单的客户
        if ("184009".equals(handle.getCorpNo()) || "204017".equals(handle.getCorpNo()) || "204020".equals(handle.getCorpNo())
                || "214021".equals(handle.getCorpNo()) || "224023".equals(handle.getCorpNo())) {
            // For the listed corps the customer of the source order replaces the default, falling
            // back to the default when the order cannot be found.
            cusCode = getODCusCode(handle, ordNo, cusCode);
        }
        head.setValue("CusCode_", cusCode);
        head.setValue("RecCode_", cusCode);
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, purFrontDay).getDate());
        head.setValue("DeptCode_", deptCode);
        // 设置业务员
        head.setValue("SalesCode_", handle.getUserCode());
        head.setValue("SellsName_", handle.getSession().getUserName());
        //更新营业额归属
        if (SalesValueByCusInfo.isOn(handle)) {
            // tmpCusCode exists because cusCode is reassigned above and a lambda may only capture
            // an effectively final variable. A customer missing from the cache stops the run with
            // CusNotFindException.
            BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
            String tmpCusCode = cusCode;
            String code = cus.get(cusCode).orElseThrow(() -> new CusNotFindException(tmpCusCode)).getSalesCode_();
            if (!Utils.isEmpty(code)) {
                head.setValue("SalesCode_", code);
                head.setValue("SellsName_", UserList.getName(code));
            }
        }
        head.setValue("ID_", Utils.newGuid());
        head.setValue("TB_", TBType.MK.name());
        //设置仓库
        head.setValue("WHCode_", whCode);
        // 付款方式
        head.setValue("PayType_", 1);
        // 汇率
        head.setValue("ExRate_", 1);
        // 税率
        head.setValue("Tax_", 0);
        // 单据状态
        head.setValue("Status_", 0);
        // 单据日期
        head.setValue("TBDate_", new FastDate());
        // 币别
        head.setValue("Currency_", "CNY");
        // 锁定
        head.setValue("Final_", false);
        // 销售单号
        head.setValue("ManageNo_", manageNo);
        // 从MRP生成
        head.setValue("MakeToMK_", true);
        // 下单状态
        head.setValue("ToDA_", 1);
        // 出货单凭号
        head.setValue("MakeNo_", makeNo);
    }

    /**
     * Builds one production line per distinct part, summing ReqNum_ across items of the same part.
     * Each line gets the PartInfo fields, a customer price, live stock, a delivery date three days
     * after TBDate_ and a warehouse.
     */
    private void createMKB(IHandle handle, DataSet dataIn, DataSet items) throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // 取订单的明细
        Map<String, Double> partCodes = new HashMap<>();
        // Duplicate part codes are merged. For example, items of part A with 5 and 3 give MakeNum_
        // 8 on a single line.
        while (items.fetch()) {
            if (partCodes.containsKey(items.getString("PartCode_"))) {
                partCodes.put(items.getString("PartCode_"), partCodes.get(items.getString("PartCode_")) + items.getDouble("ReqNum_"));
            } else {
                partCodes.put(items.getString("PartCode_"), items.getDouble("ReqNum_"));
            }
        }

        // 获取商品目录
        BuildQuery f = new BuildQuery(handle);
        f.byField("pi.CorpNo_", handle.getCorpNo());
        f.byRange("pi.Code_", partCodes.keySet().toArray(new String[0]));
        // Parts with Used_ of 2 or more are filtered out, so they get no line even though they
        // were requested.
        f.byParam("pi.Used_<2");
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.ListUP_,pi.SupCode_,pi.CWCode_,");
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");
        f.add("from %s pi", "PartInfo");
        // Lines are sorted by class levels, description and spec under the gbk character set,
        // which decides the order of It_ numbers.
        f.setOrderText("order by convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        DataSet ds = f.open();

        // 定义拷贝的字段
        String[] sourceFields = new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_"};
        // Maps PartInfo columns onto order-line columns by position, so Code_ fills PartCode_ and
        // the other names carry over unchanged.
        String[] targetFields = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_"};
        String tbNo = dataIn.head().getString("TBNo_");
        // 获取默认客户对应的价格
        String cusCode = dataIn.head().getString("CusCode_");
        // Prices are resolved for the header's customer. All codes are prepared before the loop,
        // and the price is the 0-quantity contract price, else the last price, else the base
        // price.
        GetCusProductPrice price = new GetCusProductPrice(handle, cusCode);
        ds.forEach(row -> price.prepare(row.getString("Code_")));

        ds.first();
        while (ds.fetch()) {
            dataIn.append();
            // It_ is taken from recNo after append, so lines are numbered 1, 2, 3 in the sort
            // order above.
            dataIn.copyRecord(ds.current(), sourceFields, targetFields);
            // 需求数量
            dataIn.setValue("MakeNum_", partCodes.get(ds.getString("Code_")));
            // 剩余需求数量
            dataIn.setValue("SpareNum_", 0);
            // 折扣
            dataIn.setValue("Discount_", 1);
            // 原币金额
            dataIn.setValue("OriAmount_", 0);
            // 意向入库数量
            dataIn.setValue("InNum_", 0);
            // 序次
            dataIn.setValue("It_", dataIn.recNo());
            // 单号
            dataIn.setValue("TBNo_", tbNo);
            // 明细锁定
            dataIn.setValue("Final_", false);
            // 是否是赠品
            dataIn.setValue("IsFree_", false);
            // 交货时间
            dataIn.setValue("OutDate_", dataIn.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
            // 实时库存
            dataIn.setValue("CurStock_", GetStockTotal.getStockNum(handle, handle.getCorpNo(), ds.getString("Code_")));
            // 取单价
            double oriUP = price.of(ds.getString("Code_")).orGetCCPrice(0D).orGetLastPrice().orGetBasePrice().get();
            dataIn.setValue("OriUP_", oriUP);
            dataIn.setValue("GoodUP_", oriUP);
            // 根据商品的预设仓库修改
            String cwCode = ds.getString("CWCode_");
            // The line warehouse is the part's CWCode_ when it is non-empty and exists in
            // StockCWList; otherwise it is the header's WHCode_.
            Optional<StockCWListEntity> entity = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode);
            if (!"".equals(cwCode) && !entity.isEmpty())
                dataIn.setValue("CWCode_", cwCode);
            else
                dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
        }
    }

    /**
     * Writes the new order number into create_no_ of each detail row named by UID_ in dataIn. UIDs
     * that match no row are skipped.
     */
    private void updateCreateNo(IHandle handle, DataSet dataIn, String tbNo) {
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery cdsDetail = new MysqlQuery(handle);
            cdsDetail.add("select * from %s", "t_mrp_bom_detail");
            cdsDetail.add("where corp_no_='%s' and UID_=%s", handle.getCorpNo(), dataIn.getInt("UID_"));
            cdsDetail.open();
            if (cdsDetail.eof())
                continue;
            cdsDetail.edit();
            cdsDetail.setValue("create_no_", tbNo);
            cdsDetail.post();
        }
    }

    /**
     * Returns the Depute_ flag of a supplier. An empty code returns false, and a code missing from
     * supinfo stops the run with WorkingException.
     */
    private boolean getSupDepute(IHandle handle, String supCode) throws WorkingException {
        if ("".equals(supCode))
            return false;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s ", "supinfo");
        ds.add("where CorpNo_='%s' and Code_='%s' ", handle.getCorpNo(), supCode);
        ds.open();
        if (ds.eof())
            throw new WorkingException(String.format("供应商代码 %s 不存在！", supCode));
        return ds.getBoolean("Depute_");
    }

    /**
     * Changes pur_status_ on rows of one MRP number and level, then recomputes the level flags and
     * the ToDA_ of every order touched. Only 0 to 2, 2 to 0 and 1 to 0 are accepted. Any other
     * change returns a DataSet carrying a message, without reaching the commit.
     */
    public DataSet updatePurStatus(IHandle handle, DataSet dataIn) throws WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String mrpNo = dataIn.head().getString("mrpNo");
            int level = dataIn.head().getInt("level");

            DataSet data = new DataSet();
            DataSet data1 = new DataSet();
            BuildQuery fDetail = new BuildQuery(handle);
            fDetail.byField("corp_no_", handle.getCorpNo());
            fDetail.byField("mrp_no_", mrpNo);
            fDetail.byField("level_", level);
            fDetail.add("select * from %s", "t_mrp_bom_detail");
            MysqlQuery cdsDetail = fDetail.open();
            if (!cdsDetail.eof()) {
                while (dataIn.fetch()) {
                    if (cdsDetail.locate("UID_", dataIn.getInt("UID_"))) {
                        int curStatus = cdsDetail.getInt("pur_status_");
                        int newStatus = dataIn.getInt("pur_status_");
                        if (curStatus != newStatus) {
                            // Moving between waiting (0) and not needed (2) needs no check,
                            // because neither status has generated orders.
                            if (curStatus == 0 && newStatus == 2) {
                                cdsDetail.edit();
                                cdsDetail.setValue("pur_status_", newStatus);
                                cdsDetail.post();
                            } else if (curStatus == 2 && newStatus == 0) {
                                cdsDetail.edit();
                                cdsDetail.setValue("pur_status_", newStatus);
                                cdsDetail.post();
                            } else if (curStatus == 1 && newStatus == 0) {
                                // 已审核改回待审核时，须先确认已生成的单据均已作废
                                checkManageNo(handle, cdsDetail.getString("create_no_"));
                                // Reverting an approved row is written to the history log, and
                                // create_no_ is cleared so the row can be ordered again.
                                String content = String.format("将MRA制令阶次明细表料号为%s的审核状态，强行由%s改为%s",
                                        cdsDetail.getString("part_code_"), curStatus, newStatus);
                                HistoryLevel.Month3.append(handle, content);
                                cdsDetail.edit();
                                cdsDetail.setValue("pur_status_", newStatus);
                                cdsDetail.setValue("create_no_", "");
                                cdsDetail.post();
                            } else {
                                DataSet dataSet = new DataSet();
                                dataSet.setMessage("不允许将转审核状态由 已审核 改为 不需审核");
                                return dataSet;
                            }
                        }
                        // data collects each distinct source order of the rows sent in, including
                        // rows whose status did not change, so their ToDA_ is recomputed too.
                        if (!data.locate("ordNo", cdsDetail.getString("make_no_"))) {
                            data.append();
                            data.setValue("ordNo", cdsDetail.getString("make_no_"));
                        }
                    }
                }

                // 统计当前层级的下单状态
                boolean status = true;
                // data1 pairs each row of the level that belongs to a collected order with its
                // status, for the per-order counts below.
                cdsDetail.first();
                while (cdsDetail.fetch()) {
                    if (cdsDetail.getInt("pur_status_") == 0) {
                        status = false;
                    }
                    if (data.locate("ordNo", cdsDetail.getString("make_no_"))) {
                        data1.append();
                        data1.setValue("ordNo", cdsDetail.getString("make_no_"));
                        data1.setValue("pur_status_", cdsDetail.getString("pur_status_"));
                    }
                }

                // 更新阶次记录
                BuildQuery fTotal = new BuildQuery(handle);
                fTotal.byField("corp_no_", handle.getCorpNo());
                fTotal.byField("mrp_no_", mrpNo);
                fTotal.add("select * from %s", "t_mrp_bom_total");
                MysqlQuery cdsTotal = fTotal.open();
                if (!cdsTotal.eof()) {
                    // Uses the same flag rule as updateMakelistB: any row of the level left at 0
                    // clears process_ on this level and final_ on the next.
                    while (cdsTotal.fetch()) {
                        if (cdsTotal.locate("level_", level)) {
                            cdsTotal.edit();
                            if (status) {
                                // 当前层级整层已下单
                                cdsTotal.setValue("process_", 1);
                            } else {
                                cdsTotal.setValue("process_", 0);
                            }
                            cdsTotal.post();
                        }
                        if (cdsTotal.locate("level_", level + 1)) {
                            cdsTotal.edit();
                            if (status) {
                                // 下层已下单或本层是自制品，整层已完成描料
                                cdsTotal.setValue("final_", 1);
                            } else {
                                cdsTotal.setValue("final_", 0);
                            }
                            cdsTotal.post();
                        }
                    }
                }
            }
            // For each touched order, gathers its statuses from data1 and applies the ToDA_ rule:
            // any 0 gives 0, else any 1 gives 1, else 2.
            while (data.fetch()) {
                String ordNo = data.getString("ordNo");
                DataSet data2 = new DataSet();
                data1.first();
                while (data1.fetch()) {
                    if (ordNo.equals(data1.getString("ordNo"))) {
                        data2.append();
                        data2.setValue("pur_status_", data1.getString("pur_status_"));
                    }
                }

                // 获取OrdH
                MysqlQuery cdsOrdH = new MysqlQuery(handle);
                cdsOrdH.add("select * from %s", "OrdH");
                cdsOrdH.add("where CorpNo_='%s'", handle.getCorpNo());
                cdsOrdH.add("and TBNo_='%s'", ordNo);
                cdsOrdH.open();
                if (!cdsOrdH.eof()) {
                    CountRecord count = new CountRecord(data2).run(rs -> rs.getString("pur_status_"));
                    cdsOrdH.edit();
                    if (count.getCount("0") > 0) {
                        // 存在未审核
                        cdsOrdH.setValue("ToDA_", 0);
                    } else if (count.getCount("1") > 0) {
                        // 不存在未审核，存在启用未下单走生产订单
                        cdsOrdH.setValue("ToDA_", 1);
                    } else {
                        // 不存在未审核，不存在启用未下单
                        cdsOrdH.setValue("ToDA_", 2);
                    }
                    cdsOrdH.post();
                }
            }
            // The transaction is only committed when every requested change was allowed.
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Stops a revert while the generated order is still live. The number is looked up as a PurH
     * document and as an MK OrdH document with Status_ above -1, and if either exists a
     * WorkingException lists them.
     */
    private void checkManageNo(IHandle handle, String ordNo) throws WorkingException {
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select TBNo_ from %s", "PurH");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and Status_>-1", handle.getCorpNo(), ordNo);
        ds.open();
        dataSet.appendDataSet(ds);
        ds.clear();
        ds.add("select TBNo_ from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and TB_='%s' and Status_>-1", handle.getCorpNo(),
                ordNo, TBType.MK.name());
        ds.open();
        dataSet.appendDataSet(ds);
        if (dataSet.eof())
            return;

        StringBuilder msg = new StringBuilder("该订单已生成如下订单，请先将订单作废再标识为待审核：");
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            // Numbers starting with the DA type name link to the purchase editing page; all others
            // link to the production order page.
            if (tbNo.startsWith(TBType.DA.name())) {
                msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            } else {
                msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            }
        }
        throw new WorkingException(msg.toString());
    }

    /**
     * Returns the customer of the given order from OrdH, or def when no such order exists.
     */
    private String getODCusCode(IHandle handle, String ordNo, String def) {
        // 找到OrdH的CusCode_
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select CusCode_ from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), ordNo);
        ds.open();
        return ds.eof() ? def : ds.getString("CusCode_");
    }

    /**
     * Finds the components of the final BOMs whose top part is partCode and appends the Remark_ of
     * the matching line in cdsOrdB for each one. Each remark is followed by a full-width
     * semicolon, and no match gives an empty string.
     */
    private String getMKRemark(IHandle handle, MysqlQuery cdsOrdB, String partCode) {
        StringBuilder result = new StringBuilder();
        MysqlQuery dsBOM = new MysqlQuery(handle);
        dsBOM.add("select b.PartCode_ from %s b", "BOMB");
        dsBOM.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        dsBOM.add("where b.CorpNo_='%s' and l1.PartCode_='%s' and b.Final_=1", handle.getCorpNo(), partCode);
        dsBOM.open();
        while (dsBOM.fetch()) {
            // locate finds the first OrdB line with that part code, so one remark per component is
            // taken even if the order has several such lines.
            if (cdsOrdB.locate("PartCode_", dsBOM.getString("PartCode_"))) {
                result.append(cdsOrdB.getString("Remark_")).append("；");
            }
        }
        return result.toString();
    }
}
