/*
 * Turns the lines of one sales order into domestic purchase (DA) documents. execute reads the
 * order head and its lines joined with part info. It keeps bought-in parts and, when the input
 * head sets CreateBySelfToDA, self-made parts; it marks them as not needing production and books
 * the release of their MakeNum_ through one UpdateManager. Kept lines with a positive quantity are
 * sorted by supplier and lead days. Each change of resolved supplier or PurFrontDay_ saves the
 * current TBStore and opens a new one whose head appendPurH writes, while appendPurB adds or
 * merges lines and queues purchase quantities on a second UpdateManager. The result lists each
 * created document number with state 1.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import java.util.Optional;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.DADefaultSupCode;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.StockCWListEntity;

/**
 * 将订单中的外购产品（或指定的自制产品）生成采购单
 */
public class MakePlan_createDA extends Handle {

    /**
     * Fallback supplier read once per instance from the corporate DADefaultSupCode option; used
     * only when a part has neither SupCode_ nor LastSupCode_.
     */
    private String defaultSupCode;
    private CurrencyRate currencyRate;

    /**
     * Builds a result that carries only a message and no state; String.format runs only when
     * arguments are given, so a bare message containing % is kept as written.
     */
    public DataSet fail(String format, Object... args) {
        DataSet ds = new DataSet();
        if (args.length > 0)
            ds.setMessage(String.format(format, args));
        else
            ds.setMessage(format);
        return ds;
    }

    public MakePlan_createDA(IHandle handle) {
        super(handle);
        defaultSupCode = Application.getBean(DADefaultSupCode.class).getValue(this);
        currencyRate = new CurrencyRate();
    }

    /**
     * Expects TBNo_ in the input head. It returns fail results when there is nothing to convert,
     * but throws for a missing order, a part with no usable supplier or an unknown supplier or
     * part.
     */
    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        String ordNo = dataIn.head().getString("TBNo_");

        // 校验单号不允许为空
        DataValidateException.stopRun("订单号不允许为空", Utils.isEmpty(ordNo));

        // 一、查找订单单头
        MysqlQuery cdsOrd = new MysqlQuery(this);
        cdsOrd.add("select * from %s", "OrdH");
        cdsOrd.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), ordNo);
        cdsOrd.open();
        // An unknown order number throws instead of returning a fail result.
        if (cdsOrd.eof())
            throw new TBNoNotFindException(ordNo);

        // Purchase heads carry the order's ManageNo_, or the order number itself when that field
        // is empty.
        String manageNo = "".equals(cdsOrd.getString("ManageNo_")) ? ordNo : cdsOrd.getString("ManageNo_");

        MysqlQuery ds = new MysqlQuery(this);
        // The inner join drops any order line whose part has no PartInfo row, so such lines are
        // never converted.
        ds.add("select b.*,pi.SupCode_,pi.LastSupCode_,pi.PurFrontDay_,pi.CWCode_,pi.PartSource_,pi.Class2_");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), ordNo);
        ds.open();
        if (ds.eof())
            return fail("单身记录为空！");

        // Collects the negative MakeNum_ adjustments made while scanning lines and applies them to
        // the current month's StockTotalBook at um.execute.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());

        // 取出外购产品或自制产品需要转采购单的单身数据
        DataSet data = new DataSet();
        while (ds.fetch()) {
            // Bought-in parts (PartSource_ 0) are always taken; self-made parts (1) only when the
            // caller sets CreateBySelfToDA.
            if (ds.getInt("PartSource_") == 0 || (ds.getInt("PartSource_") == 1 && dataIn.head().getBoolean("CreateBySelfToDA"))) {
                // Lines skipped here keep their ToMK_ and MakeNum_ unchanged.
                if (("214021".equals(getCorpNo()) && "床头柜".equals(ds.getString("Class2_"))))
                    continue;// 该帐套的床头柜不使用用料表进行转采购单
                data.append();
                // The line is copied before MakeNum_ is cleared below, so data keeps the original
                // quantity that later becomes the purchase quantity.
                data.copyRecord(ds.current());
                ds.edit();
                ds.setValue("ToMK_", 2);// 是否需要生产 0:是 1:生产中 2:否
                if (ds.getDouble("MakeNum_") > 0) {
                    // Queues a reduction equal to the line's MakeNum_; e.g. MakeNum_ 5 gives
                    // setMakeNum(-5) for that part and its CWCode_.
                    MrpNumStockData stockData = um.add(new MrpNumStockData());
                    stockData.setDate(new Datetime());
                    stockData.setCwCode(ds.getString("CWCode_"));
                    stockData.setPartCode(ds.getString("PartCode_"));
                    stockData.setMakeNum(-ds.getDouble("MakeNum_"));
                    ds.setValue("MakeNum_", 0);// 自制数量转为采购后清零
                }
                ds.post();
            }
        }
        //开始备货
        um.execute();
        if (data.eof()) {
            return fail("订单中没有外购产品或自制产品需要转采购单");
        }
        // 根据单身的生产状态更新单头的生产状态
        CountRecord count = new CountRecord(ds).run(value -> value.getString("ToMK_"));
        if (count.getCount("0") > 0) { // 需要生产
            cdsOrd.edit();
            cdsOrd.setValue("ToMK_", 0);
            cdsOrd.post();
        } else if (count.getCount("1") > 0) { //生产中
            cdsOrd.edit();
            cdsOrd.setValue("ToMK_", 1);
            cdsOrd.post();
        } else { //不需要生产
            cdsOrd.edit();
            cdsOrd.setValue("ToMK_", 2);
            cdsOrd.post();
        }

        // 二、整理资料为生成国内采购单的资料格式：
        // 按SupCode_、LastSupCode_、PurFrontDay_排序，
        // 供应商或PurFrontDay_变化时生成一张新的采购单

        // 仓别默认取企业默认仓别，使用者设置了进货仓别则优先使用；单身优先使用商品的仓别
        UpdateManager purUm = new UpdateManager(this);
        // A separate manager for the purchase quantities queued by appendPurB; it is executed
        // once, after all lines are written.
        purUm.setBookMonth(new Datetime().getYearMonth());
        purUm.addBook(new StockTotalBook());

        DataSet dataSet = new DataSet();
        // 取自制数量大于0的单身转采购单
        data.first();
        while (data.fetch()) {
            // Lines with a zero MakeNum_ are dropped here, so a converted part with nothing to
            // make creates no purchase line.
            double num = data.getDouble("MakeNum_");
            if (num > 0) {
                dataSet.append();
                // Only the fields needed for grouping, pricing and warehouse choice are copied;
                // the original MakeNum_ becomes Num_.
                dataSet.copyRecord(data.current(), "PartCode_", "SupCode_", "LastSupCode_", "PurFrontDay_", "CWCode_");
                dataSet.setValue("Num_", num);
            }
        }

        if (dataSet.eof()) {
            return fail("订单中的外购产品或自制产品不需要转采购单");
        }

        // Sorting keeps lines of the same supplier and lead days together so each group lands in
        // one document; the loop below compares the resolved supplier, not the raw SupCode_.
        dataSet.setSort("SupCode_", "LastSupCode_", "PurFrontDay_");

        // The user's LocalDefaultWHIn value, when not empty, overrides the corporate default
        // warehouse; this whCode goes on every head and on lines whose own CWCode_ is empty or
        // unknown.
        String whCode = DefaultCWCode.getString(this);
        String temp = Application.getBean(LocalDefaultWHIn.class).getValue(this, getUserCode());
        if (!Utils.isEmpty(temp)) {
            whCode = temp;
        }
        // These hold the previous line's resolved supplier and lead days; starting empty forces a
        // new document on the first line, because an empty supplier throws before the comparison.
        String lastSupCode = "";
        String lastPurFrontDay = "";
        TBStore store = null;
        String tbNo = "";
        // isOrderMenu decides two things below: where the currency comes from, and whether a zero
        // supplier price falls back to the part's InUP_.
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        //返回正确生成的单据号
        DataSet dataOut = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String partCode = dataSet.getString("PartCode_");
            double reqNum = dataSet.getDouble("Num_");
            String cwCode = dataSet.getString("CWCode_");
            String purFrontDay = dataSet.getString("PurFrontDay_");
            String curSupCode;
            // Supplier precedence is the part's SupCode_, then LastSupCode_, then the corporate
            // default; e.g. an empty SupCode_ with LastSupCode_ set picks LastSupCode_.
            if (!"".equals(dataSet.getString("SupCode_")))
                curSupCode = dataSet.getString("SupCode_");
            else if (!"".equals(dataSet.getString("LastSupCode_")))
                curSupCode = dataSet.getString("LastSupCode_");
            else
                curSupCode = defaultSupCode;
            if ("".equals(curSupCode))
                throw new WorkingException(String.format("商品编号 %s 没有找到可下单的供应商，作业停止！", partCode));

            // 供应商不存在
            EntityQuery.findOne(this, SupInfoEntity.class, curSupCode).orElseThrow(() -> new SupNotFindException(curSupCode));

            // 取出币别
            String currency;
            if (isOrderMenu) { // 若取采购模块,则通过基础资料取得
                SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, curSupCode)
                        .orElseThrow(() -> new SupNotFindException(curSupCode));
                currency = supInfo.getCurrency_();
            } else { // 若仅生产模块,则取个人或企业默认的币别
                currency = currencyRate.getDefaultCurrency(this);
            }

            // An empty currency from either source falls back to DefaultCurrency().
            if (Utils.isEmpty(currency)) {
                currency = currencyRate.DefaultCurrency();
            }
            // 取出对应币别的汇率
            double exRate = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency)
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0);

            // A change of supplier or lead days closes the current document and starts a new one;
            // e.g. rows (S1,3), (S1,3), (S2,3) yield two documents.
            if (!lastSupCode.equals(curSupCode) || !lastPurFrontDay.equals(purFrontDay)) {
                if (store != null) {
                    // The previous document must be saved before the reference is replaced,
                    // because after the loop only the last store is saved.
                    store.save();
                }
                store = TBFactory.getBean(this, TBType.DA);

                // 获取所属法人编码
                String corpCode = ObvoroCommon.getBelongCorpCode(this);
                // 生成国内采购单号
                String newTBNo;
                // With no belonging corp code the number comes from the plain DA sequence;
                // otherwise the corp code is passed in.
                if ("".equals(corpCode)) {
                    newTBNo = BuildTBNo.CreateOfTB(this, TBType.DA);
                } else {
                    newTBNo = BuildTBNo.CreateOfTB(this, TBType.DA, corpCode);
                }
                store.open(newTBNo);
                MysqlQuery cdsTranH = store.getQuery(0);
                // appendPurH writes CNY and rate 1.0, which the edit below replaces with the
                // resolved currency and rate.
                appendPurH(cdsTranH, newTBNo, curSupCode, manageNo, whCode);
                cdsTranH.edit();
                // ReceiveDate_ is TBDate_ plus PurFrontDay_ days; e.g. PurFrontDay_ 7 gives seven
                // days after TBDate_. PurFrontDay_ must parse as an integer, or Integer.parseInt
                // throws.
                cdsTranH.setValue("ReceiveDate_", cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay)).getDate());
                cdsTranH.setValue("Currency_", currency);
                cdsTranH.setValue("ExRate_", exRate);
                cdsTranH.post();
            }

            lastSupCode = curSupCode;
            lastPurFrontDay = purFrontDay;

            // 供应商商品资料
            double inUP = 0;
            // Prices are looked up under lastSupCode, which was just set to this line's resolved
            // supplier.
            GetSupProductPrice price = new GetSupProductPrice(this, lastSupCode);
            price.prepare(partCode);
            //当币别为本币的时候,使用本币获取价格的方法
            if (!currency.equals(currencyRate.DefaultCurrency())) {
                inUP = price.of(partCode).orGetCDPrice(currency, reqNum).get();
            } else {
                inUP = price.of(partCode).orGetCDPrice(reqNum).orGetBasePrice().orElse(inUP);
            }
            //当前非选择订单选项且当前产品无法获取供应商对应单价时,转为选择产品的进价
            if (inUP == 0 && !isOrderMenu) {
                PartinfoEntity part = new GetPartInfo(this).lookup(partCode);
                inUP = part != null ? part.getInUP_().doubleValue() : 0.0;
            }
            // Values are read from the open document's head, so every line in a group shares its
            // TBNo_ and ReceiveDate_.
            tbNo = store.getQuery(0).getString("TBNo_");
            FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
            MysqlQuery cdsTranB = store.getQuery(1);
            Optional<StockCWListEntity> entity = EntityQuery.findOne(this, StockCWListEntity.class, cwCode);
            // The part's own warehouse is used only when CWCode_ is non-empty and has a
            // StockCWListEntity row; otherwise whCode is used.
            if ("".equals(cwCode) || entity.isEmpty()) { // 商品仓别为空或不存在时使用默认仓别
                appendPurB(cdsTranB, purUm, tbNo, partCode, reqNum, inUP, false, receiveDate, "", whCode);
            } else {
                appendPurB(cdsTranB, purUm, tbNo, partCode, reqNum, inUP, false, receiveDate, "", cwCode);
            }
            // dataOut holds each generated document number once, however many lines that document
            // gets.
            if (!dataOut.locate("TBNo_", tbNo)) {
                dataOut.append();
                dataOut.setValue("TBNo_", tbNo);
            }
        }
        // Purchase quantities are booked before the last document is saved. store is set here
        // because dataSet had at least one row, and the first row always opens a document.
        purUm.execute();
        store.save();

        return dataOut.setState(1);
    }

    // TPurH insert一笔采购主表
    private void appendPurH(MysqlQuery cdsTranH, String tbNo, String supCode, String manageNo, String whCode) {
        // Appends and posts a head with today's date, the supplier as both SupCode_ and RecCode_,
        // the caller as sales, update and app user, zero totals, status 0 and fresh GUIDs for ID_
        // and UpdateKey_.
        cdsTranH.append();
        cdsTranH.setValue("ID_", Utils.newGuid());
        cdsTranH.setValue("CorpNo_", getCorpNo());
        cdsTranH.setValue("TB_", TBType.DA.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("PayType_", 1);
        cdsTranH.setValue("TOriAmount_", 0.0);
        cdsTranH.setValue("Tax_", 0);
        cdsTranH.setValue("SupCode_", supCode);
        cdsTranH.setValue("RecCode_", supCode);
        cdsTranH.setValue("ManageNo_", manageNo);
        cdsTranH.setValue("SalesCode_", getUserCode());
        cdsTranH.setValue("WHCode_", whCode);
        cdsTranH.setValue("Remark_", "");
        cdsTranH.setValue("Currency_", "CNY");
        cdsTranH.setValue("ExRate_", 1.0);
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("IsReturn_", false);
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("AppUser_", getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        cdsTranH.post();
    }

    // TPurB insert 一笔采购单身
    private void appendPurB(MysqlQuery cdsTranB, UpdateManager um, String tbNo, String partCode, double num, double inUP, boolean OrdToPurFinal,
                            Datetime receiveDate, String remark, String cwCode) throws WorkingException {
        // The part is reloaded on each call; an unknown code throws before any line is touched.
        MysqlQuery cdsPartInfo = new MysqlQuery(this);
        cdsPartInfo.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartInfo", getCorpNo(), partCode);
        cdsPartInfo.open();
        if (cdsPartInfo.eof()) {
            throw new WorkingException(String.format(" %s 商品编号不存在,禁止作业！", partCode));
        }
        // A part already among this document's lines is merged: quantities add, OriAmount_ is
        // recomputed from the new total times this call's inUP, and ReceiveDate_ and Approval_
        // take this call's values.
        if (cdsTranB.locate("PartCode_", partCode)) {
            cdsTranB.edit();
            cdsTranB.setValue("ReqNum_", cdsTranB.getDouble("ReqNum_") + num);
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + num);
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * inUP);
            cdsTranB.setValue("Approval_", OrdToPurFinal);
            cdsTranB.setValue("ReceiveDate_", receiveDate);
            if (!"".equals(cdsTranB.getString("Remark_")))
                cdsTranB.setValue("Remark_", cdsTranB.getString("Remark_") + "," + remark);
            else
                cdsTranB.setValue("Remark_", remark);
            //当材料的换算比例与箱装数为0时,则设置默认值为 换算比例为1 换算数量为采购数量
            if (cdsTranB.getDouble("Rate1_") == 0) {
                cdsTranB.setValue("Rate1_", 1.0);
                cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_"));
            } else {
                // Num1_ is Num_ in box units; e.g. Num_ 30 with Rate1_ 12 gives 2.5, and a zero
                // Rate1_ becomes 1 so Num1_ equals Num_.
                cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
            }
        } else {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            // It_ is the row count after append, giving 1, 2, 3 in the order parts first appear in
            // this document.
            cdsTranB.setValue("It_", cdsTranB.size());
            cdsTranB.setValue("PartCode_", partCode);
            cdsTranB.setValue("Desc_", cdsPartInfo.getString("Desc_"));
            cdsTranB.setValue("Spec_", cdsPartInfo.getString("Spec_"));
            // Rate1_ comes from the part's BoxNum_; a zero BoxNum_ is replaced below with 1 so
            // Num1_ never divides by zero.
            cdsTranB.setValue("Rate1_", cdsPartInfo.getDouble("BoxNum_"));
            cdsTranB.setValue("Unit1_", cdsPartInfo.getString("BoxUnit_"));
            cdsTranB.setValue("Num_", num);
            cdsTranB.setValue("ReqNum_", num);
            //当材料的换算比例与箱装数为0时,则设置默认值为 换算比例为1 换算数量为采购数量
            if (cdsTranB.getDouble("Rate1_") == 0) {
                cdsTranB.setValue("Rate1_", 1.0);
                cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_"));
            } else {
                cdsTranB.setValue("Num1_", num / cdsPartInfo.getDouble("BoxNum_"));
            }
            cdsTranB.setValue("SpareNum_", 0);
            cdsTranB.setValue("Unit_", cdsPartInfo.getString("Unit_"));
            cdsTranB.setValue("Discount_", 1);
            cdsTranB.setValue("GoodUP_", inUP);
            cdsTranB.setValue("OriUP_", inUP);
            cdsTranB.setValue("OriAmount_", num * inUP);
            cdsTranB.setValue("Remark_", remark);
            cdsTranB.setValue("ReceiveDate_", receiveDate);
            cdsTranB.setValue("InNum_", 0.0);
            cdsTranB.setValue("SpareIn_", 0.0);
            cdsTranB.setValue("RetNum_", 0.0);
            cdsTranB.setValue("Finish_", 0);
            cdsTranB.setValue("SupAccept_", 0);
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("UPControl_", 0);
            // 确保数值正确
            if (cdsTranB.getDouble("Discount_") == 0) {
                cdsTranB.setValue("Discount_", 1.0);
                cdsTranB.setValue("GoodUP_", cdsTranB.getDouble("OriUP_"));
            }
            cdsTranB.setValue("Approval_", OrdToPurFinal);
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.setValue("CWCode_", cwCode);
        }

        // Each call queues only this call's num as purchase quantity, even when merging, so the
        // booked total matches the summed Num_.
        MrpNumStockData data = um.add(new MrpNumStockData());

        data.setDate(new FastDate());
        data.setCwCode(cdsTranB.getString("CWCode_"));
        data.setPartCode(cdsTranB.getString("PartCode_"));
        data.setPurNum(num);
        cdsTranB.post();
    }
}
