/*
 * Keeps a department's in-process stock and builds documents from imported adjustment rows.
 * download lists one month's department stock, joined with part data and department names.
 * importExcel runs inside one transaction and works in order: it creates and approves a
 * manufacturing order (MK) from the imported rows; it expands their BOMs into an approved
 * other-inbound document (AE); it expands the order's saved lines into an approved material
 * requisition (BA); it then marks every order line finished and posts negative make quantities.
 * The AE and BA both carry the MK number in ManageNo_. searchProcStock and searchProcStockDetail
 * report balances and movement history per process, with display names filled in.
 */
package site.obvoro.manufacture.mr.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.DeptStockDefCWCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.services.TAppCusInfo;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;

/**
 * Prototype scope makes Spring return a new instance for each getBean call, so the per-call dataIn
 * and dataOut state set on one instance is not shared between callers.
 */
@Component
@Scope("prototype")
public class TAppDeptStock extends CustomService {

    // 下载
    public boolean download() {
        // The head's fields are optional filters, except YM_, which always gets a value.
        DataRow head = this.dataIn().head();

        BuildQuery query = new BuildQuery(this);
        if (head.hasValue("YM_")) {
            query.byField("ds.YM_", head.getInt("YM_"));
        } else {
            // With no YM_ given, the current year-month string from FastDate is parsed into the
            // integer used to filter DeptStock.YM_.
            query.byField("ds.YM_", Integer.parseInt(new FastDate().getYearMonth()));
        }
        if (head.hasValue("DeptCode_")) {
            query.byField("ds.DeptCode_", head.getString("DeptCode_"));
        }
        if (head.hasValue("PartCode_")) {
            query.byField("ds.PartCode_", head.getString("PartCode_"));
        }
        if (head.hasValue("SearchText_")) {
            String searchText = head.getString("SearchText_");
            // When the search text holds a space, each space becomes a % wildcard. "red bolt" then
            // yields concat(pi.Desc_,pi.Spec_) like '%red%bolt%' or concat(pi.PYCode_,pi.Spec_)
            // like '%red%bolt%'.
            if (Utils.pos(" ", searchText) > 0) {
                String field = "pi.Desc_";
                String field2 = "pi.Spec_";
                // 转义反斜杠与单引号，避免拼接进 SQL 时被注入
                String value = searchText.replace("\\", "\\\\").replace("'", "''");
                String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%') or ", field, field2, Utils.replace(value, " ", "%"));

                field = "pi.PYCode_";
                field2 = "pi.Spec_";
                SQLCmd = SQLCmd + String.format("(concat(%s,%s) like '%%%s%%')", field, field2, Utils.replace(value, " ", "%"));
                // The two OR-joined conditions are handed to byParam as one raw condition string.
                query.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
            } else {
                // Text without a space goes through byLink, which matches it against the part
                // code, description and specification.
                query.byLink(new String[]{"ds.PartCode_", "pi.Desc_", "pi.Spec_"}, searchText);
            }
        }
        query.byField("ds.CorpNo_", this.getCorpNo());
        // Both tables are limited to the current corporation, so rows from other corporations
        // cannot join in.
        query.byField("pi.CorpNo_", this.getCorpNo());
        query.add("select ds.PartCode_,ds.DeptCode_,ds.Init_,ds.InNum_,ds.OutNum_,ds.SrcapNum_,ds.Stock_,ds.UpdateDate_,");
        query.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_ ");
        query.add("from %s ds ", new Object[]{"DeptStock"});
        query.add("inner join %s pi on ds.CorpNo_=pi.CorpNo_ and ds.PartCode_=pi.Code_", new Object[]{"PartInfo"});

        DataSet cdsTmp = query.open();
        // The batch cache resolves department codes to names for each output row without building
        // a separate query here.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        DataSet dataOut = this.dataOut();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut.append();
            // An empty field list copies every column of the query row into the output record.
            dataOut.copyRecord(cdsTmp.current(), new String[0]);
            // 匹配部门名称
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }
        return true;
    }

    // 从excel导入
    public boolean importExcel() throws ServiceException, DataException {
        DataSet dataIn = dataIn();
        // Stops at once if no imported rows arrive, before any document is created.
        DataValidateException.stopRun("传入数据为空，请确认！", dataIn.eof());
        // 库调默认盘点、领料仓别
        DeptStockDefCWCode option = Application.getBean(DeptStockDefCWCode.class);
        String defCWCode = option.getValue(this);
        // The default warehouse from the system option is used for the MK, AE and BA headers and
        // for every BA line, so it must be set before importing.
        DataValidateException.stopRun("在制库存调整默认盘点、领料仓别为空，请先到系统参数进行设置", Utils.isEmpty(defCWCode));

        // All four steps share this transaction. If any step throws before commit, the transaction
        // closes uncommitted. The MK must come first because the AE and BA reference its number,
        // and the BA is built from the MK's saved lines.
        try (Transaction tx = new Transaction(this)) {
            // 制令单
            String mkNo = createMK(dataIn, defCWCode);
            // 其它入库单
            createAE(mkNo, dataIn, defCWCode);
            // 材料领用单
            dataIn.first();
            // createAE leaves the imported set's cursor past its last row, so first() is needed to
            // read DeptCode_. The department is taken from the first imported row only.
            createBA(mkNo, defCWCode, dataIn.getString("DeptCode_"));
            // Runs last, after the BA has consumed the order's lines.
            finishMK(mkNo);
            tx.commit();
        }
        return true;
    }

    // 完成制令
    private void finishMK(String mkNo) throws ServiceException, DataException {
        UpdateManager um = new UpdateManager(this);
        // Postings are booked into the current year-month, and the StockTotalBook handles them
        // when execute runs.
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        // 更新单据
        MysqlQuery ds = new MysqlQuery(this);
        // Reads the order's lines from OrdB by corporation and document number.
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"OrdB", getCorpNo(), mkNo});
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            // Each line is marked finished with status 2 and dated today before its stock posting
            // is queued.
            ds.setValue("MKFinish_", 2);
            ds.setValue("FinishDate_", new FastDate());
            ds.post();
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(ds.getString("PartCode_"));
            data.setCwCode(ds.getString("CWCode_"));
            // The line's make quantity is posted as a negative, so a MakeNum_ of 10 queues -10 for
            // that part and warehouse.
            data.setMakeNum(ds.getDouble("MakeNum_") * -1);
        }
        // 主表和库存账
        um.execute();
    }

    // 领料单
    private void createBA(String mkNo, String defCWCode, String deptCode) throws ServiceException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"OrdB", getCorpNo(), mkNo});
        // The query holds the MK lines as saved, including TBNo_, It_ and MakeNum_, which
        // exportBom needs in BA mode.
        DataSet data = ds.open();
        DataSet dataSet = new DataSet();
        // In BA mode each MK line's MakeNum_ drives its BOM expansion. Materials are never merged,
        // so each material row keeps the MK number and line it came from.
        this.exportBom(data, dataSet, true);
        // 自动生成材料领料单
        DataSet dataIn = new DataSet();
        this.createBAH(dataIn, mkNo, defCWCode, deptCode);
        this.createBAB(dataIn, dataSet, defCWCode);
        // The append service returns the new document number in its head. getHeadOutElseThrow
        // throws on failure, which leaves the transaction uncommitted.
        String baNo = ManufactureServices.TAppTranBA_append.execute.callLocal(this, dataIn).getHeadOutElseThrow().getString("TBNo_");
        // 对领料单完成审核
        ManufactureServices.TAppTranBA.update_status.callLocal(this, DataRow.of("TBNo_", baNo, "Status_", 1)).isOkElseThrow();
    }

    // 其他领料单 body
    private void createBAB(DataSet dataIn, DataSet dataSet, String defCWCode) {
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // recNo gives 1-based line numbers in append order.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
            dataIn.setValue("Desc_", dataSet.getString("Desc_"));
            dataIn.setValue("Spec_", dataSet.getString("Spec_"));
            dataIn.setValue("Unit_", dataSet.getString("Unit_"));
            dataIn.setValue("CWCode_", defCWCode);
            dataIn.setValue("Num_", dataSet.getDouble("Num_"));
            dataIn.setValue("SpareNum_", 0);
            dataIn.setValue("OriUP_", dataSet.getDouble("OriUP_"));
            // A zero BoxNum_ is replaced by 1 so the division below never divides by zero.
            dataIn.setValue("Rate1_", dataSet.getDouble("BoxNum_") == 0 ? 1 : dataSet.getDouble("BoxNum_"));
            // Num1_ is the quantity in box units: Num_ 24 with Rate1_ 12 gives 2, and with BoxNum_
            // 0 (rate 1) it stays 24.
            dataIn.setValue("Num1_", dataSet.getDouble("Num_") / dataIn.getDouble("Rate1_"));
            dataIn.setValue("CostUP_", dataSet.getDouble("OriUP_"));
            // CurStock_ is the material's present stock in the default warehouse, not across all
            // warehouses.
            dataIn.setValue("CurStock_", GetStockDetail.getStockNum(this, dataSet.getString("PartCode_"), defCWCode));
            // The amount is rounded to two decimals: OriUP_ 1.234 times Num_ 3 is 3.702, stored as
            // 3.70.
            dataIn.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"), -2));
            dataIn.setValue("OrdNo_", dataSet.getString("OrdNo_"));
            dataIn.setValue("OrdIt_", dataSet.getInt("OrdIt_"));
            dataIn.setValue("Final_", false);
        }
    }

    // 其他领料单 head
    private void createBAH(DataSet dataIn, String mkNo, String defCWCode, String deptCode) {
        DataRow head = dataIn.head();
        // Each requisition header gets a fresh GUID as its ID_.
        head.setValue("ID_", Utils.newGuid());
        head.setValue("CorpNo_", this.getCorpNo());
        head.setValue("DeptCode_", deptCode);
        head.setValue("TB_", TBType.BA.name());
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");  // 币种
        head.setValue("ExRate_", 1);  // 汇率
        head.setValue("TOriAmount_", 0);
        head.setValue("Tax_", 0);
        // The header starts at status 0; createBA approves it after the append succeeds.
        head.setValue("Status_", 0);  // 单据状态
        head.setValue("Final_", false);  // 记账标记
        head.setValue("PayType_", 1);
        head.setValue("CashAmount_", 0);  // 现金
        head.setValue("WHCode_", defCWCode);
        head.setValue("ManageNo_", mkNo);  // 管理号
        head.setValue("Remark_", "由在制库存调整导入生成");
    }

    // 其它入库单
    private void createAE(String mkNo, DataSet data, String defCWCode) throws ServiceException {
        DataSet dataSet = new DataSet();
        data.first();
        // The department comes from the first imported row, read before exportBom moves the
        // cursor.
        String deptCode = data.getString("DeptCode_");
        // With toBA false, materials are merged by part code across all imported rows. If two
        // products each need part M, 4 and 6, the AE gets one M line of 10.
        this.exportBom(data, dataSet, false);
        // 自动生成其它入库单
        DataSet dataIn = new DataSet();
        this.createAEH(dataIn, mkNo, defCWCode, deptCode);
        this.createAEB(dataIn, dataSet, defCWCode);
        String aeNo = StockServices.TAppTranAE.append.callLocal(this, dataIn).getHeadOutElseThrow().getString("TBNo_");
        // 对其它入库单完成审核、更新仓库库存
        StockServices.TAppTranAE.updateStatus1.callLocal(this, DataRow.of("TBNo_", aeNo, "AdjustDeptStock", true)).isOkElseThrow();
    }

    // 其它入库 body
    private void createAEB(DataSet dataIn, DataSet dataSet, String defCWCode) {
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // Copies only the listed descriptive fields from the BOM row. The OriUP_ copied here
            // is overwritten below.
            dataIn.copyRecord(dataSet.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_"});
            // NewStock_ and Num_ both take the merged BOM quantity, while CurStock_ is fixed at 0.
            dataIn.setValue("NewStock_", dataSet.getDouble("Num_"));
            dataIn.setValue("CWCode_", defCWCode);  // 其它入库的仓别
            dataIn.setValue("CurStock_", 0);
            dataIn.setValue("Num_", dataSet.getDouble("Num_"));
            // A nominal unit price of 0.01 replaces the BOM price on every line.
            dataIn.setValue("OriUP_", 0.01);  // 金额随意设为0.01
            // The amount is Num_ times 0.01, so 10 units give 0.1.
            dataIn.setValue("OriAmount_", dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("CostUP_", 0);
            dataIn.setValue("SpareNum_", 0);
            dataIn.setValue("Final_", false);
        }
    }

    // 其它入库 head
    private void createAEH(DataSet dataIn, String mkNo, String defCWCode, String deptCode) {
        DataRow head = dataIn.head();
        head.setValue("TB_", TBType.AE.name());
        head.setValue("DeptCode_", deptCode);
        // The current user is recorded as the salesperson.
        head.setValue("SalesCode_", getUserCode());
        head.setValue("WHCode_", defCWCode);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("TOriAmount_", 0);
        head.setValue("ExRate_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("PayType_", 1);
        head.setValue("Type_", 0);
        head.setValue("Final_", false);
        head.setValue("ManageNo_", mkNo);
        head.setValue("Remark_", "由在制库存调整导入生成");
    }

    // 制令生成
    private String createMK(DataSet dataSet, String cwCode) throws ServiceException {
        // 生成主表数据
        DataSet dataIn = new DataSet();
        // The header's department is read from the imported set's current record.
        this.createMKH(dataIn, cwCode, dataSet.getString("DeptCode_"));
        // 生成明细表数据
        this.createMKB(dataIn, dataSet);
        // 生成制令单
        String mkNo = ManufactureServices.TAppTranMK_append.execute.callLocal(this, dataIn).getHeadOutElseThrow().getString("TBNo_");
        // 将制令单审核
        ManufactureServices.TAppTranMK_updateStatus1.execute.callLocal(this, DataRow.of("TBNo_", mkNo)).isOkElseThrow();

        // 返回制令单号 mkNo
        return mkNo;
    }

    /**
     * Sums the imported quantities per part code and writes one order line for each part found in
     * PartInfo with Used_ below 2. Imported codes that are not found add no line.
     */
    private void createMKB(DataSet dataIn, DataSet items) {
        // Each value packs the summed quantity and the remark as "quantity`remark". Rows A 2 "x"
        // and A 3 "y" become "5.0`y", so the last remark seen wins.
        Map<String, String> partCodes = new HashMap<>();
        items.first();
        while (items.fetch()) {
            String partCode = items.getString("PartCode_");
            double num = items.getDouble("Num_");
            if (partCodes.containsKey(partCode)) {
                // For a repeated part, the previous total is parsed back from the text before the
                // backtick and added to.
                num += Double.parseDouble(partCodes.get(partCode).split("`")[0]);
            }
            partCodes.put(partCode, num + "`" + items.getString("Remark_"));
        }

        BuildQuery query = new BuildQuery(this);
        query.byField("pi.CorpNo_", this.getCorpNo());
        query.byParam("pi.Used_<2");
        query.byRange("pi.Code_", partCodes.keySet().toArray(new String[0]));
        query.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,");
        query.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        query.add("pi.ListUP_,pi.SupCode_,pi.CWCode_,");
        query.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");
        query.add("from %s pi", new Object[]{"PartInfo"});
        // Converting text to GBK in the sort makes Chinese classes, descriptions and
        // specifications sort in GBK code order.
        query.setOrderText("order by convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");

        DataSet ds = query.open();
        String[] sourceFields = new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_"};
        String[] targetFields = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_"};
        ds.first();
        while (ds.fetch()) {
            dataIn.append();
            dataIn.copyRecord(ds.current(), sourceFields, targetFields);
            // MakeNum_ is set from the text before the backtick, such as "5.0".
            dataIn.setValue("MakeNum_", partCodes.get(ds.getString("Code_")).split("`")[0]);
            // An empty remark leaves "5.0`", which Java's split trims to one element, so Remark_
            // is left unset.
            if (partCodes.get(ds.getString("Code_")).split("`").length > 1) {
                dataIn.setValue("Remark_", partCodes.get(ds.getString("Code_")).split("`")[1]);
            }
            dataIn.setValue("SpareNum_", 0);
            dataIn.setValue("Discount_", 1);
            dataIn.setValue("OriAmount_", 0);
            dataIn.setValue("InNum_", 0);
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
            dataIn.setValue("IsFree_", false);
            // The requested output date is three days from now, the same as the header's.
            dataIn.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
            // CurStock_ here uses the part's total stock for the corporation, unlike the
            // warehouse-specific figure on BA lines.
            dataIn.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), ds.getString("Code_")));
            dataIn.setValue("OriUP_", 0);
            dataIn.setValue("GoodUP_", 0);
            // Depends on createMKH having already set WHCode_ in the header.
            dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
        }
    }

    private void createMKH(DataSet dataIn, String whCode, String deptCode) throws WorkingException {
        DataRow head = dataIn.head();
        // A customer service bean is asked for its default production customer, using a fixed
        // customer name. The returned CusCode_ becomes both customer and receiver.
        TAppCusInfo objCus = Application.getBean(this, TAppCusInfo.class);
        objCus.dataIn().head().setValue("CusName_", "生产客户");
        objCus.CusMKDefault();
        String cusCode = objCus.dataOut().head().getString("CusCode_");
        head.setValue("CusCode_", cusCode);
        head.setValue("RecCode_", cusCode);
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
        head.setValue("DeptCode_", deptCode);
        head.setValue("SalesCode_", this.getUserCode());
        head.setValue("ID_", Utils.newGuid());
        head.setValue("TB_", TBType.MK.name());
        head.setValue("WHCode_", whCode);
        head.setValue("PayType_", 1);
        head.setValue("ExRate_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("Final_", false);
        head.setValue("MakeToMK_", false);
        head.setValue("AutoMRP_", false);
        head.setValue("Remark_", "由在制库存调整导入生成");
        // CreateByDept is set true on every order built by this import.
        head.setValue("CreateByDept", true);
    }

    // 根据BOM表获取 materials_detail
    private void exportBom(DataSet data, DataSet dataSet, boolean toBA)
            throws ServiceExecuteException, WorkingException {
        // 校验错误
        StringBuilder errors = new StringBuilder();
        // Each source row is expanded through the BOM service, and the resulting material rows
        // collect into dataSet.
        data.first();
        while (data.fetch()) {
            var partCode = data.getString("PartCode_");
            var num = data.getDouble("Num_");
            if (toBA) {
                // In BA mode the source rows are saved MK lines, so their MakeNum_ replaces the
                // imported Num_ as the expansion quantity.
                num = data.getDouble("MakeNum_");    // 如果是生成领料单
            }
            // 获取BOM表
            var detail = PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of("product", partCode, "makeNum", num, "cusCode", "")).getDataOutElseThrow();
            if (detail.size() == 0) {
                // A missing BOM is recorded and the loop goes on, so every product without a BOM
                // is collected before the single throw below.
                errors.append(String.format("料号 %s BOM表不存在，不允许执行", partCode));
            }
            detail.first();
            while (detail.fetch()) {
                // locate runs even in BA mode, but the && means an existing row is only added to
                // when toBA is false. In BA mode every BOM line is appended as a new row.
                if (dataSet.locate("PartCode_", detail.getString("PartCode_")) && !toBA) {
                    dataSet.edit();
                    dataSet.setValue("Num_", dataSet.getDouble("Num_") + detail.getDouble("Num_"));
                } else {
                    dataSet.append();
                    dataSet.setValue("PartCode_", detail.getString("PartCode_"));
                    dataSet.setValue("Desc_", detail.getString("Desc_"));
                    dataSet.setValue("Spec_", detail.getString("Spec_"));
                    dataSet.setValue("Unit_", detail.getString("Unit_"));
                    dataSet.setValue("Num_", detail.getDouble("Num_"));
                    dataSet.setValue("OriUP_", detail.getDouble("OriUP_"));
                    dataSet.setValue("BoxNum_", detail.getDouble("BoxNum_"));
                    // 生成领料单时，赋值一个制令单号、制令单的行号
                    if (toBA) {
                        dataSet.setValue("OrdNo_", data.getString("TBNo_"));
                        // OrdNo_ and OrdIt_ tie each material back to the MK line it came from;
                        // createBAB copies them onto the requisition lines.
                        dataSet.setValue("OrdIt_", data.getString("It_"));
                    }
                }
            }
        }
        if (!Utils.isEmpty(errors.toString())) {
            // Throwing here stops importExcel before commit, so none of its documents are kept.
            throw new WorkingException(errors.toString());
        }
    }

    // 按制程查询在制领出余额
    public DataSet searchProcStock(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pc.DeptCode_,pc.ProcCode_,pc.PartCode_,pc.InitStock_,pc.InNum_,pc.OutNum_,pc.SrcapNum_,pc.Stock_,");
        ds.add("p.Desc_,p.Spec_");
        ds.add("from %s pc", new Object[]{"t_proc_stock"});
        ds.add("inner join %s p on pc.CorpNo_=p.CorpNo_ and pc.PartCode_=p.Code_", new Object[]{"PartInfo"});

        // The head row is attached to the where-builder, and corporation and YM_ are always
        // applied.
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("pc.CorpNo_", handle.getCorpNo())
                .eq("pc.YM_", headIn.getString("YM_"));
        // The department filter is a LIKE on DeptCode_ using the builder's Right link option, and
        // it applies only when a code is given.
        if (headIn.hasValue("DeptCode_")) {
            where.like("pc.DeptCode_", headIn.getString("DeptCode_"), SqlWhere.LinkOptionEnum.Right);
        }
        where.eq("pc.ProcCode_");  // 制程代码

        // The search text is matched against code, description, spec and PYCode_, joined by OR
        // inside one AND group.
        if (headIn.hasValue("SearchText_")) {
            var searchText = headIn.getString("SearchText_");
            where.AND().like("p.Code_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("p.PYCode_", searchText, SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        // Storage is disabled on the read-only result before the loop below adds the DeptName_ and
        // ProcName_ display columns.
        ds.openReadonly().disableStorage();

        var deptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        while (ds.fetch()) {
            ds.setValue("DeptName_", deptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
            ds.setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, ds.getString("ProcCode_")));
        }
        // State 1 marks the returned set as a successful result.
        return ds.setState(1);
    }

    // 查询指定料号在指定制程上的历史领用余额
    @DataValidates({
            // Each listed head field is required before the method body runs.
            @DataValidate(value = "DateFrom_", message = "起始日期不允许为空"),
            @DataValidate(value = "DateTo_", message = "截止日期不允许为空"),
            @DataValidate(value = "PartCode_", message = "商品编号不允许为空"),
            @DataValidate(value = "DeptCode_", message = "部门代码不允许为空"),
            @DataValidate(value = "ProcCode_", message = "制程代码不允许为空")})
    public DataSet searchProcStockDetail(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Collects final lines of BA and AM documents for the part and process in the date range.
        // Each line's MakeNum_ is reported as InNum_.
        ds.add("select h.TBDate_,h.TB_,b.TBNo_,b.It_,b.ProductCode_ as PartCode_,b.MakeNum_ as InNum_,b.Remark_,");
        ds.add("pi.Desc_,pi.Spec_,pi.Unit_ from %s h", new Object[]{"TranC2H"});
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"TranC2B"});
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.ProductCode_", new Object[]{"PartInfo"});

        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        where.AND().eq("h.TB_", TBType.BA.name()).or().eq("h.TB_", TBType.AM.name());
        where.eq("b.ProductCode_", headIn.getString("PartCode_")).eq("b.Final_", true);  // 领料单
        where.eq("b.ProcCode_", headIn.getString("ProcCode_")).build();
        // The issue rows form the base set, and the rows from the queries below are appended after
        // them.
        DataSet dataOut = ds.openReadonly();


        // 制程转移单
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select h.TBDate_,h.TB_,b.TBNo_,b.It_,b.PartCode_,b.OutNum_,b.Remark_,p.Desc_,p.Spec_,p.Unit_,");
        cdsTmp.add("h.ProcCode_,h.TransferProc_ from %s h", new Object[]{"transferh"});
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"transferb"});
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", new Object[]{"PartInfo"});

        SqlWhere transferWhere = cdsTmp.addWhere();
        transferWhere.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"))
                .eq("b.PartCode_", headIn.getString("PartCode_")).eq("b.Final_", true);
        transferWhere.AND().eq("h.ProcCode_", headIn.getString("ProcCode_"))
                .or().eq("h.TransferProc_", headIn.getString("ProcCode_"));
        transferWhere.build();

        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            // 传入的制程与 TransferProc_ 相同则记为转出数量，与 ProcCode_ 相同则记为转入数量
            dataOut.append().copyRecord(cdsTmp.current());
            // The TransferProc_ check comes first, so a transfer whose source and target are both
            // the queried process counts as outgoing.
            if (headIn.getString("ProcCode_").equals(dataOut.getString("TransferProc_"))) {
                // A line with OutNum_ 5 and TransferProc_ equal to the queried process keeps
                // OutNum_ 5 and gets InNum_ 0.
                dataOut.setValue("OutNum_", dataOut.getDouble("OutNum_"));
                dataOut.setValue("InNum_", 0);
            } else if (headIn.getString("ProcCode_").equals(dataOut.getString("ProcCode_"))) {
                // When the queried process is the source, the same 5 moves to InNum_ and OutNum_
                // becomes 0.
                dataOut.setValue("InNum_", dataOut.getDouble("OutNum_"));
                dataOut.setValue("OutNum_", 0);
            } else {
                // Neither column matches the queried process here, so the row shows no quantity.
                dataOut.setValue("OutNum_", 0);
                dataOut.setValue("InNum_", 0);
            }
        }


        // 生产日报
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select h.TBDate_,h.TB_,b.TBNo_,b.It_,b.PartCode_,b.OutNum_,b.Remark_,p.Desc_,p.Spec_,p.Unit_");
        dsH.add("from %s h", new Object[]{"ProDayH"});
        dsH.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"ProDayB"});
        dsH.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", new Object[]{"PartInfo"});

        SqlWhere proDayWhere = dsH.addWhere();
        proDayWhere.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"))
                .eq("b.PartCode_", headIn.getString("PartCode_")).eq("b.Final_", true);
        proDayWhere.eq("h.WorkType_", 2).eq("b.ProcCode_", headIn.getString("ProcCode_"));
        proDayWhere.build();
        dsH.openReadonly();
        // These rows are added after the issue and transfer rows, so the output is grouped by
        // source rather than sorted by date.
        dataOut.appendDataSet(dsH);

        // Returns the combined set marked with state 1.
        return dataOut.setState(1);
    }
}
