/*
 * Serves the material lines of production orders (MakeListB) for purchase requisitions. search
 * lists the lines with filters and adds MRP figures, supplier names, amounts and department stock
 * of an outsourcing warehouse; checkDepute and getDepStock supply that stock through a shared
 * DataSet and the output head. updateStock copies current stock onto one order's lines.
 * updateFinish closes or reopens lines and adjusts the planned quantity in the stock book inside
 * one transaction. createAH groups an order's lines by their part's warehouse and creates one
 * transfer order per source warehouse through TAppTranAH. The class is a prototype-scoped Spring
 * component, so each lookup gets a new instance with its own dataIn and dataOut.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetMrpNum;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.ah.TAppTranAH;

@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-03-12")
public class TAppSubscribeDetail extends CustomService {

    /**
     * 申购单用料明细查询
     */
    public boolean search() throws PartNotFindException, ServiceExecuteException {
        // Builds one joined query over MakeListB, PartInfo and OrdH, adding PartStock when
        // IsShortage is set, and always limits it to the current corporation. It then copies each
        // row into dataOut and enriches it with supplier, price, MRP and department stock values.
        BuildQuery query = new BuildQuery(this);
        var headIn = this.dataIn().head();
        query.byField("ml.CorpNo_", getCorpNo());

        // 查询用户自定义的时间范围
        if (headIn.hasValue("TBDate_From")) {
            // The range is applied only when TBDate_From is present, and TBDate_To is read as its
            // upper bound.
            query.byBetween("ml.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        }

        // 查询条件写入
        if (headIn.hasValue("OrdNo_")) {
            query.byField("ml.OrdNo_", headIn.getString("OrdNo_"));
        }

        if (headIn.hasValue("PartCode_")) {
            query.byField("ml.PartCode_", headIn.getString("PartCode_"));
        }

        if (headIn.hasValue("OrdIt_")) {
            query.byField("ml.OrdIt_", headIn.getInt("OrdIt_"));
        }

        // With the ShowAllCus option on, the requester comes from the AppUser_ input field;
        // otherwise the user sees only lines they applied for themselves.
        if (ShowAllCus.isOn(this)) {
            query.byField("ml.AppUser_", headIn.getString("AppUser_"));
        } else {
            query.byField("ml.AppUser_", getUserCode());
        }

        if (headIn.hasValue("SearchText_")) {
            // The search text is matched against order number, part code, description, spec and
            // remark in one linked condition.
            query.byLink(new String[]{"ml.OrdNo_", "ml.PartCode_", "pi.Desc_", "pi.Spec_", "ml.Remark_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        }

        if (headIn.hasValue("ManageNo_")) {
            query.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }

        if (headIn.hasValue("Class1_")) {
            query.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        if (headIn.hasValue("Class2_")) {
            query.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_")) {
            query.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        if (headIn.hasValue("Finish_")) {
            query.byField("ml.Finish_", headIn.getInt("Finish_"));
        }

        if (headIn.hasValue("IsShortage")) {
            // Keeps lines whose open need exceeds current stock, e.g. need 50, taken 10, stock 30
            // gives 10 > 0 and the line is kept. The ps alias exists only through the PartStock
            // join added further down under the same flag.
            query.byParam("ml.NeedNum_-ml.TakeNum_-ps.Stock_>0");
        }

        // 根据headIn中传入的值设置最大查询记录数
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // 字段选取
        query.add("select ml.OrdNo_,ml.PartCode_,ml.NeedNum_,ml.TakeNum_,ml.ReqNum_,pi.BomLevel_,h.ManageNo_,ml.OrdIt_,");
        query.add("ml.CurStock_,ml.DullAdd_,ml.DullDel_,ml.Final_,ml.Remark_,ml.AppUser_,ml.AppDate_,ml.TransNum_,pi.InUP_,");
        query.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.SupCode_,ml.PurStatus_,ml.Finish_,pi.Class1_,pi.Class2_,pi.Class3_,h.WHCode_,");
        query.add("ml.OrdNum_ as MlOrdNum");
        // 数据表关联
        query.add("from %s ml", "MakeListB");
        query.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_ ", "PartInfo");
        query.add("inner join %s h on h.CorpNo_=ml.CorpNo_ and h.TBNo_=ml.OrdNo_", "OrdH");

        if (headIn.hasValue("IsShortage")) {
            query.add("inner join %s ps on ml.CorpNo_=ps.CorpNo_ and ml.PartCode_=ps.Code_", "PartStock");
        }

        query.setOrderText("order by pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        MysqlQuery ds = query.open();

        var dataOut = this.dataOut();
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

        ReportOptions app = new ReportOptions(this);
        // When the user's price option hides unit prices, InUP_ is zeroed per row below, which
        // also makes Amount zero.
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;

        // MRP data is prepared only for lines not yet in purchase (PurStatus_ 0) before any lookup
        // runs in the output loop.
        GetMrpNum mrp = new GetMrpNum(this);
        for (DataRow rs : ds) {
            if (rs.getInt("PurStatus_") == 0) {
                mrp.prepare(rs.getString("PartCode_"));
            }
        }

        // This must run before the output loop because it returns the department stock rows looked
        // up per part. It may also rewrite the head WHCode_ and set fromDB.
        DataSet stockQuery = checkDepute(ds, headIn);

        ds.first();
        while (ds.fetch()) {
            // Each output row starts as a copy of the query row and gets a 1-based sequence number
            // in "it".
            dataOut.append().current().copyValues(ds.current());
            dataOut.setValue("it", dataOut.recNo());
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(appUser));
            dataOut.setValue("SupName", sl.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));

            // 单价权限控制
            if (!showInUP) {
                dataOut.setValue("InUP_", 0);
            }

            // 金额
            dataOut.setValue("Amount", dataOut.getDouble("InUP_") * dataOut.getDouble("ReqNum_"));

            String partCode = ds.getString("PartCode_");
            DataRow rs = mrp.lookup(partCode);
            dataOut.setValue("Stock_", rs.getDouble("Stock_"));

            // 加入在途量、安全库存、最大库存、生产需求、MRP需求量、可用量
            if (ds.getInt("PurStatus_") == 0) {
                dataOut.setValue("PurNum_", rs.getDouble("PurNum_"));
                dataOut.setValue("SumMakeNum_", rs.getDouble("MakeNum_"));
                dataOut.setValue("WarnNum_", rs.getDouble("WarnNum_"));
                dataOut.setValue("OrdNum_", rs.getDouble("OrdNum_"));
                dataOut.setValue("PlanNum_", rs.getDouble("PlanNum_"));
                dataOut.setValue("BoxNum_", rs.getDouble("BoxNum_"));
                dataOut.setValue("MaxStock_", rs.getDouble("MaxStock_"));
                dataOut.setValue("ReqNum", mrp.getReqNum(partCode));
                dataOut.setValue("BalanceNum", mrp.getBalanceNum(partCode));
            }

            // stockQuery is empty when no outsourcing warehouse was found, and then DStock_,
            // DepStock_ and TransNum stay unset for every row.
            if (stockQuery.locate("PartCode_", ds.getString("PartCode_"))) {
                dataOut.setValue("DStock_", stockQuery.getDouble("DStock_"));
                // 部门库存仓库与申购仓库一致时，扣除本单未领用的数量
                if (stockQuery.head().getString("whcCode").equals(ds.getString("WHCode_"))) {
                    dataOut.setValue("DepStock_", stockQuery.getDouble("DepStock_") - (dataOut.getDouble("NeedNum_") - dataOut.getDouble("TakeNum_")));
                } else {
                    dataOut.setValue("DepStock_", stockQuery.getDouble("DepStock_"));
                }

                // 调拨建议申购量
                double transNum = dataOut.getDouble("NeedNum_") - dataOut.getDouble("DepStock_");
                // The suggested transfer quantity is need minus department stock, floored at zero:
                // need 30 and stock 12 give 18, while need 30 and stock 80 give 0. It is then
                // added to ReqNum.
                dataOut.setValue("TransNum", transNum < 0 ? 0.0 : transNum);
                dataOut.setValue("ReqNum", dataOut.getDouble("TransNum") + dataOut.getDouble("ReqNum"));
            }
        }

        // 输出物品的真实需求日期，同一订单的缺料项只需要查询一次
        if (headIn.hasValue("OrdNo_")) {
            // The requirement date and management number are read only when a single order number
            // is given, and the date goes on the output head.
            BuildQuery ordQuery = new BuildQuery(this);
            ordQuery.add("select PurDate_,ManageNo_ from %s", "OrdH");
            ordQuery.add("where CorpNo_='%s' and TBNo_='%s'", sqlText(this.getCorpNo()),
                    sqlText(headIn.getString("OrdNo_")));
            MysqlQuery ds2 = ordQuery.open();
            if (!ds2.eof()) {
                dataOut.head().setValue("PurDate_", ds2.getFastDate("PurDate_"));

                // 特定帐套显示管理单号首项的品名规格及备注
                if ("224023".equals(this.getCorpNo()) && !Utils.isEmpty(ds2.getString("ManageNo_"))) {
                    MysqlQuery mq = new MysqlQuery(this);
                    mq.add("select b.Desc_,b.Spec_,b.Remark_ from %s h", "OrdH");
                    mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
                    mq.add("where h.CorpNo_='%s'", sqlText(this.getCorpNo()));
                    mq.add("and h.ManageNo_='%s' and b.It_='1'", sqlText(ds2.getString("ManageNo_")));
                    mq.openReadonly();
                    if (!mq.eof()) {
                        dataOut.head().setValue("DescSpec", mq.getString("Desc_") + " " + mq.getString("Spec_"));
                        dataOut.head().setValue("Remark_", mq.getString("Remark_"));
                    }
                }
            }
        }

        // In shortage mode a row is kept only if the material replacement service returns at least
        // one replacement part for its order, item and part. A failing call throws and ends the
        // search.
        dataOut.first();
        if (headIn.hasValue("IsShortage")) {
            while (dataOut.fetch()) {
                String ordNo = dataOut.getString("OrdNo_");
                String ordIt = dataOut.getString("OrdIt_");
                String partCode = dataOut.getString("PartCode_");
                DataSet replaceParts = PdmServices.SvrMaterialReplace.searchReplacePart.callLocal(this,
                                DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt, "PartCode_", partCode))
                        .getDataOutElseThrow();
                if (replaceParts.eof()) {
                    dataOut.delete();
                }
            }
        }

        return true;
    }

    /**
     * 获取是否为委外部并且对应仓库库存
     *
     * @param headIn: 表头
     * @return 部门库存数据
     */
    private DataSet checkDepute(MysqlQuery ds, DataRow headIn) {
        // Collects the order numbers and parts of the result, then looks for an active (Status_ 1)
        // purchase header of type DB whose lines reference one of those orders. An empty input or
        // no match returns the empty DataSet.
        DataSet dataSet = new DataSet();

        if (ds.eof()) {
            return dataSet;
        }

        // 获取订单号
        Set<String> ordNos = new HashSet<>();
        Set<String> partList = new HashSet<>();
        ds.forEach(item -> {
            ordNos.add(item.getString("OrdNo_"));
            partList.add(item.getString("PartCode_"));
        });

        MysqlQuery ordH = new MysqlQuery(this);
        ordH.add("select h.SupCode_,b.ODNo_ from %s h", "PurH");
        ordH.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurB");
        SqlWhere where = ordH.addWhere();
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.DB.name());
        where.eq("h.Status_", 1).in("b.ODNo_", ordNos).build();
        // At most one purchase record is read, so the loop below runs at most once.
        ordH.setMaximum(1).openReadonly();

        if (ordH.eof()) {
            return dataSet;
        }

        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
        BatchCache<StockCWListEntity> cwBatch = EntityQuery.findBatch(this, StockCWListEntity.class);
        for (DataRow h : ordH) {
            // The supplier must have a warehouse code whose warehouse is marked 委外仓. A missing
            // supplier, code or warehouse leaves the Optional empty and nothing is added.
            supBatch.get(h.getString("SupCode_")).filter(item -> {
                if (item.getCWCode_().isEmpty()) {
                    return false;
                } else {
                    Optional<StockCWListEntity> cwOP = cwBatch.get(item.getCWCode_().get());
                    return cwOP.isPresent() &&
                            cwOP.get().getRepairedCW_() == StockCWListEntity.RepairedCWEnum.委外仓;
                }
            }).ifPresent(item -> {
                // This overwrites WHCode_ on the output head only; the WHCode_ copied into each
                // row from OrdH is unchanged.
                dataOut().head().setValue("WHCode_", item.getCWCode_().get()); // 表头仓库改为委外仓
                this.getDepStock(dataSet, partList, item.getCWCode_().get(), h.getString("ODNo_"));
            });
        }

        // fromDB is set only when getDepStock appended at least one record.
        if (!dataSet.eof()) {
            // 表头标记已取得委外仓部门库存
            dataOut().head().setValue("fromDB", true);
        }
        return dataSet;
    }

    /**
     * 更新库存数量
     */
    public boolean updateStock() throws DataValidateException {
        // Sets CurStock_ of every line of the order to the part's PartStock.Stock_ in one update
        // statement. Lines whose part has no stock row are not touched by the inner join.
        String ordNo = this.dataIn().head().getString("OrdNo_");
        DataValidateException.stopRun("订单单号不允许为空！", "".equals(ordNo));
        BatchScript bs = new BatchScript(this);
        bs.add("update %s b inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "MakeListB", "PartStock");
        bs.add("set b.CurStock_=ps.Stock_ where b.CorpNo_='%s' and b.OrdNo_='%s'", sqlText(getCorpNo()),
                sqlText(ordNo));
        bs.exec();
        return true;
    }

    /**
     * The Finish_ value on the head is the target state for every detail row. A row that does not
     * exist throws WorkingException inside the transaction, so commit is reached only if all rows
     * and the book update succeed.
     */
    public boolean updateFinish() throws ServiceException, DataException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空，无法执行！", dataIn.eof());
        try (Transaction tx = new Transaction(this)) {

            // 物料用量在途更新
            UpdateManager um = new UpdateManager(this);
            // The stock book posts into the current year-month, and StockTotalBook must be
            // registered before data is added.
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            int finish = dataIn.head().getInt("Finish_");
            MysqlQuery ds = new MysqlQuery(this);
            while (dataIn.fetch()) {
                String ordNo = dataIn.getString("OrdNo_");
                String partCode = dataIn.getString("PartCode_");
                int ordIt = dataIn.getInt("OrdIt_");

                // 获取当前行
                ds.clear();
                ds.add("select * from %s where CorpNo_='%s'", "MakeListB", sqlText(this.getCorpNo()));
                ds.add("and OrdNo_='%s' and PartCode_='%s' and OrdIt_=%s", sqlText(ordNo), sqlText(partCode), ordIt);
                ds.open();
                if (ds.eof()) {
                    throw new WorkingException(String.format("订单%s料号%s不存在用料记录！", ordNo, partCode));
                }

                // 物料用量在途释放
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(ds.getString("PartCode_"));
                // The planned-quantity change is booked against this fixed warehouse code, not the
                // order's warehouse.
                data.setCwCode("仓库");
                double num = ds.getDouble("NeedNum_") - ds.getDouble("TakeNum_");
                // Status 2 is manual close and releases the open quantity as a negative plan
                // number; any other value is treated as reopening and adds it back, e.g. need 30,
                // taken 10 gives -20 or +20. A line already in the requested state adds nothing.
                boolean wasClosed = ds.getInt("Finish_") == 2;
                if (wasClosed == (finish == 2)) {
                    data.setPlanNum(0);
                } else if (finish == 2) {
                    data.setPlanNum(num * -1);
                } else {
                    data.setPlanNum(num);
                }

                // 将当前用料信息标记状态
                ds.edit();
                ds.setValue("Finish_", finish);
                ds.post();

                // 写入History历史表中插入信息日志
                String tempStr = String.format("%s 在 %s %s 了订单 %s，料号 %s 的用料",
                        this.getSession().getUserName(), new Datetime(), finish == 2 ? "手动结案" : "反结案", ordNo,
                        partCode);
                // One yearly history entry per line, recording the user, time, action (manual
                // close for 2, reopen otherwise), order and part.
                HistoryLevel.Year1.append(this, tempStr);
            }
            // All accumulated MrpNumStockData entries are applied together after the loop and
            // before the commit.
            um.execute();
            tx.commit();
        }
        return true;
    }


    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal, e.g.
     * O'Neil\ becomes O''Neil\\. null is returned unchanged.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 根据对应仓库获取对应用料的部门库存
     *
     * @param ds      结果集
     * @param list    物料范围
     * @param whcCode 仓库范围
     * @param ordNo   排除的订单号
     */
    private void getDepStock(DataSet ds, Set<String> list, String whcCode, String ordNo) {
        // Sums need and taken quantities per part over lines of finalized orders (Final_=1) in the
        // given warehouse. It covers the start of the month six months back through the end of
        // this month and excludes the purchase's source order.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select ml.PartCode_,sum(ml.NeedNum_) as needNum,sum(ml.TakeNum_) as takeNum");
        query.add("from %s ml", "MakeListB");
        query.add("inner join %s oh on ml.CorpNo_=oh.CorpNo_ and ml.OrdNo_=oh.TBNo_ and oh.Final_=1", "OrdH");
        SqlWhere queryWhere = query.addWhere();
        queryWhere.eq("ml.CorpNo_", getCorpNo());
        queryWhere.between("ml.TBDate_", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof(),
                new Datetime().toMonthEof());
        queryWhere.neq("oh.TBNo_", ordNo);
        queryWhere.in("ml.PartCode_", list);
        queryWhere.eq("oh.WHCode_", whcCode).build();
        query.add("group by ml.PartCode_");
        query.openReadonly();

        // Current-month stock for the same parts in the same warehouse, matched to each part below
        // by locate.
        MysqlQuery depQuery = new MysqlQuery(this);
        depQuery.add("select PartCode_,Stock_ from %s", "StockNum");
        SqlWhere depWhere = depQuery.addWhere();
        depWhere.eq("CorpNo_", getCorpNo()).eq("YM_", new Datetime().getYearMonth());
        depWhere.in("PartCode_", list).eq("CWCode_", whcCode).build();
        depQuery.openReadonly();

        // The warehouse code is set on the head of the caller's result so the caller can compare it
        // with the order's own warehouse, since appendDataSet copies only records.
        ds.head().setValue("whcCode", whcCode);

        // With no open usage, every part in the list gets a row, and DStock_ and DepStock_ equal
        // its stock when a stock row exists, otherwise they stay unset.
        if (query.eof()) {
            for (String partCode : list) {
                query.append();
                query.setValue("PartCode_", partCode);

                if (depQuery.locate("PartCode_", partCode)) {
                    query.setValue("DStock_", depQuery.getDouble("Stock_"));
                    query.setValue("DepStock_", depQuery.getDouble("Stock_"));
                }
            }
            ds.appendDataSet(query);
            return;
        } else {
            query.first();
        }

        while (query.fetch()) {
            if (depQuery.locate("PartCode_", query.getString("PartCode_"))) {
                // Department stock is stock minus open usage, e.g. stock 100, need 60, taken 20
                // gives 60. Without a stock row it is just the negative open usage, e.g. -40, and
                // DStock_ stays unset.
                query.setValue("DepStock_",
                        depQuery.getDouble("Stock_") - (query.getDouble("needNum") - query.getDouble("takeNum")));
                query.setValue("DStock_", depQuery.getDouble("Stock_"));
            } else {
                query.setValue("DepStock_", -(query.getDouble("needNum") - query.getDouble("takeNum")));
            }
        }
        ds.appendDataSet(query);
    }

    // 创建调拨单
    public DataSet createAH(IHandle handle, DataSet dataIn) throws PartNotFindException, TBNoNotFindException, DataException {
        // Works on the handle and dataIn passed in. It requires a target warehouse and at least
        // one part code and checks the management number before reading the order's lines. It
        // returns one row per created transfer order holding its TBNo_.
        DataRow headIn = dataIn.head();
        String tarWHCode = headIn.getString("tarWHCode");
        DataValidateException.stopRun("调入仓为空，无法创建调拨单", Utils.isEmpty(tarWHCode));

        List<String> partCodes = dataIn.records().stream().map(item -> item.getString("PartCode_")).toList();
        DataValidateException.stopRun("需要生成调拨单的明细为空！", Utils.isEmpty(partCodes));

        // 检查该物品是否有管理单号
        ManufactureTools.checkManageNo(handle, headIn.getString("TBNo_"), partCodes);

        // 通过子件料号，关联物料编号取出物料仓库，并且该仓库为调出仓, 根据dataIn的料号更新tran调出仓
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ml.PartCode_,ml.TransNum_,pi.CWCode_,");
        query.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,BoxNum_");
        query.add("from %s ml", "MakeListB");
        query.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("ml.CorpNo_", getCorpNo()).eq("ml.OrdNo_", headIn.getString("TBNo_"));
        where.in("ml.PartCode_", partCodes).build();
        query.openReadonly();

        // 将同一个调出仓部分出来，防止向不同调出仓的物料集合创建到一个调拨单上
        Map<String, List<DataRow>> cwCodeMap = query.records().stream()
                .collect(Collectors.groupingBy(i -> i.getString("CWCode_")));

        // 特定帐套校验传入的收发类别
        if ("224023".equals(handle.getCorpNo())) {
            EntityOne.open(handle, ReceiveDispatchEntity.class, headIn.getString("RDCode"))
                    .isEmptyThrow(() -> new DataValidateException("选择的收发类别不存在！请重新选择！"));
        }

        // An empty line query gives no groups, so this check passes and an empty, ok DataSet is
        // returned.
        for (List<DataRow> groupRows : cwCodeMap.values()) {
            if (groupRows.stream().noneMatch(r -> r.getDouble("TransNum_") > 0)) {
                throw new DataValidateException("没有可生成调拨单的明细！");
            }
        }

        // 按调入仓和调出仓来生成调拨单
        DataSet dataOut = new DataSet();
        // Each source-warehouse group becomes one transfer order: status 0, not final, the order
        // number as ManageNo_, and today's date.
        for (String cwCode : cwCodeMap.keySet()) {
            List<DataRow> rows = cwCodeMap.get(cwCode);
            DataRow head = new DataRow();
            head.setValue("Status_", 0);
            head.setValue("SrcWHCode_", cwCode); // 调出库
            head.setValue("TarWHCode_", tarWHCode); // 调入库
            head.setValue("RDCode_", headIn.getString("RDCode")); // 收发类别
            head.setValue("TBDate_", new FastDate());
            head.setValue("ManageNo_", headIn.getString("TBNo_"));
            head.setValue("Final_", false);

            DataSet dataSet = new DataSet();
            for (DataRow row : rows) {
                String partCode = row.getString("PartCode_");
                String srcWHCode = row.getString("CWCode_");
                double transNum = row.getDouble("TransNum_");
                // Lines with no positive transfer quantity are skipped; a warehouse group with none
                // is rejected before any transfer order is created.
                if (transNum <= 0) {
                    continue;
                }
                dataSet.append();
                dataSet.setValue("CorpNo_", getCorpNo());
                dataSet.setValue("PartCode_", partCode);
                // It_ is the 1-based position among the kept lines, so skipped lines leave no
                // gaps.
                dataSet.setValue("It_", dataSet.recNo());
                dataSet.setValue("Desc_", row.getString("Desc_"));
                dataSet.setValue("Spec_", row.getString("Spec_"));
                dataSet.setValue("Unit_", row.getString("Unit_"));
                dataSet.setValue("Unit1_", row.getString("BoxUnit_"));
                dataSet.setValue("Rate1_", row.getString("BoxNum_"));
                dataSet.setValue("SrcCWCode_", srcWHCode);
                dataSet.setValue("TarCWCode_", tarWHCode);
                dataSet.setValue("Remark_", "");
                dataSet.setValue("Final_", false);
                dataSet.setValue("Num_", transNum);
                dataSet.setValue("Stock_", GetStockDetail.getStockNum(this, partCode, srcWHCode));
                // A zero or missing box rate becomes 1 so Num1_ stays defined, e.g. Num 24 with
                // rate 12 gives 2, and with rate 0 gives 24.
                if (dataSet.getDouble("Rate1_") == 0) {
                    dataSet.setValue("Rate1_", 1);
                }
                dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            }

            // A fresh TAppTranAH bean is taken per group, filled with the head and lines, and its
            // append creates the order. The new number is then read from its output head.
            TAppTranAH tranAH = Application.getBean(this, TAppTranAH.class);
            tranAH.dataIn().head().copyValues(head);
            tranAH.dataIn().appendDataSet(dataSet);
            tranAH.append();

            String tbNo = tranAH.dataOut().head().getString("TBNo_");

            dataOut.append();
            dataOut.setValue("TBNo_", tbNo);
        }
        return dataOut.setOk();
    }
}
