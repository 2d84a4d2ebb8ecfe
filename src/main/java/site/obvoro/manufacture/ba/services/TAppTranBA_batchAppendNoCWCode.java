/*
 * Turns selected work orders (WKNo_ rows of dataIn) into material-requisition documents of type
 * TBType.BA, split so that each document holds one warehouse code. execute sends corporations in
 * mergeBACorps to createBA_Merge, which pools and sums materials from all work orders before
 * splitting by warehouse. Every other corporation goes to createBA, which builds documents work
 * order by work order. Both paths call downloadBom for each work order to load its plan, order and
 * exported BOM, apply substitutes and part data, and mark the plan as requisitioned. appendHead
 * and appendBody then fill each document through a TranBAStore, inside one Transaction that
 * commits only when no step raised an error.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.PartreplaceLogEntity;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;

/**
 * 载入派工单，批量生成领料单
 * 
 * 1、仓别为空的材料使用默认仓别，仍为空则提示错误
 * 2、标准处理：
 *    a、单张派工单生成领料单
 *    b、根据仓别允许生成多张单子
 * 3、合并处理的帐套：
 *    a、多张派工单合并生成领料单，相同材料合并数量，按仓别分单
 */
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-12-15")
public class TAppTranBA_batchAppendNoCWCode implements IService, IHandle {

    /**
     * Corporation numbers whose requisitions go through createBA_Merge instead of createBA.
     */
    private static final List<String> mergeBACorps = new ArrayList<>();
    /**
     * Corporation numbers for which downloadBom puts the order head's ManageNo_ on the detail head
     * instead of the order number.
     */
    private static final List<String> manageNoCorps = new ArrayList<>();
    static {
        mergeBACorps.add("204020");
        mergeBACorps.add("204017");
        mergeBACorps.add("204006");
        mergeBACorps.add("214007");
        mergeBACorps.add("214011");
        mergeBACorps.add("184009");
        mergeBACorps.add("214021");
        mergeBACorps.add("222019");
    }
    static {
        manageNoCorps.add("184006");
        manageNoCorps.add("224026");
        manageNoCorps.add("184022");
        manageNoCorps.add("184009");
        manageNoCorps.add("194005");
        manageNoCorps.add("204015");
        manageNoCorps.add("204017");
        manageNoCorps.add("214007");
        manageNoCorps.add("214021");
        manageNoCorps.add("224023");
        manageNoCorps.add("240001");
    }

    private ISession session;

    @Override
    public ISession getSession() {
        return this.session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * Reads the default warehouse once and passes it to whichever creation path applies. On
     * success the output has one TBNo_ row per created document and state 1.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {

        DataRow headIn = dataIn.head();

        // 取得默认仓
        String defaultCWCode = DefaultCWCode.getString(this);

        try (Transaction tx = new Transaction(this)) {

            StringBuilder msg = new StringBuilder();
            DataSet dataOut = new DataSet();
            
            // Any exception from either path, validation ones included, is caught and turned into
            // text. stopRun below then throws a DataValidateException with that message, so the
            // commit is never reached.
            try {
                if (mergeBACorps.stream().anyMatch(getCorpNo()::equals)) {
                    createBA_Merge(dataIn, dataOut, headIn, defaultCWCode);
                } else {
                    createBA(dataIn, dataOut, headIn, defaultCWCode);
                }
            } catch (Exception e) {
                msg.append(e.getMessage()).append("<br/>");
            }

            // 检查是否有错误
            DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));

            // Reached only when no error occurred, so the documents and the ToBA_ and
            // process-status updates made by downloadBom are committed together.
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Pools the BOM rows of every work order into dataTotal, then writes one document per run of
     * equal warehouse codes across all of them.
     */
    private void createBA_Merge(DataSet dataIn, DataSet dataOut, DataRow headIn, String defaultCWCode)
            throws DataValidateException, PartNotFindException, ServiceExecuteException, DataQueryException {
        // 生成领料单据明细，合并相同物料
        DataSet dataTotal = new DataSet();

        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        
        // 开始处理每一张派工单
        TranBAStore store = null;
        dataIn.first();
        while (dataIn.fetch()) {
            // 下载派工单的子料
            String workNo = dataIn.getString("WKNo_");
            DataValidateException.stopRun("派工单号不允许为空！", "".equals(workNo));

            // 下载BOM
            DataSet dataBom = downloadBom(workNo, headIn, scanQrcode, enableMakelistbByIt);
            dataBom.first();
            while (dataBom.fetch()) {
                // Rows with an empty warehouse take the default. If the default is also empty, the
                // check in the write loop rejects the part.
                if ("".equals(dataBom.getString("CWCode_"))) {
                    dataBom.setValue("CWCode_", defaultCWCode);
                }
                // 将一个派工单的BOM汇总为总的领料单
                boolean isLocate = enableMakelistbByIt
                        ? dataTotal.locate("PartCode_;OrdNo_;OrdIt_",
                                new Object[] { dataBom.getString("PartCode_"), dataBom.getString("OrdNo_"),
                                        dataBom.getInt("OrdIt_") })
                        : dataTotal.locate("PartCode_;OrdNo_",
                                new Object[] { dataBom.getString("PartCode_"), dataBom.getString("OrdNo_") });
                // Rows match on part and order number, plus order item when EnableMakelistbByIt is
                // on. On a match only Num_ is summed, so 3 then 5 gives 8, and the row keeps the
                // warehouse and other columns of its first occurrence.
                if (isLocate) {
                    dataTotal.edit();
                    dataTotal.setValue("Num_", dataTotal.getDouble("Num_") + dataBom.getDouble("Num_"));
                } else {
                    dataTotal.append();
                    dataTotal.copyRecord(dataBom.current());
                }
            }

            // 如果在处理第一张单子，就把表头带给总表
            if (dataIn.recNo() == 1) {
                // Only the first work order's head (ManageNo_, DeptCode_, Remark_) reaches the
                // documents; the heads of later work orders are not used.
                dataTotal.head().copyValues(dataBom.head());
            }
        }

        // 本次是生成一张领料单还是多张领料单取决于 CWCode 字段是否发生变化
        dataTotal.setSort(new String[] { "CWCode_" });

        // 表头
        String manageNo = dataTotal.head().getString("ManageNo_");
        String deptCode = dataTotal.head().getString("DeptCode_");
        String baRemark = dataTotal.head().getString("Remark_");

        // 生成总的领料单
        String lastCWCode = "";
        String tbNo = "";
        // Every corporation except this one stops when the pooled detail has more than 500 rows,
        // before any document is created.
        if (!"214021".equals(getCorpNo())) { // 该帐套不限制领料明细笔数
            DataValidateException.stopRun("您勾选的派工单生成领料明细超过500笔，请您分多次勾选生成领料单",
                    dataTotal.size() > 500);
        }

        // dataTotal is sorted by CWCode_, so equal codes sit next to each other and each code
        // change opens exactly one new document. For example, codes A, A, B give two documents.
        dataTotal.first();
        while (dataTotal.fetch()) {
            String partCode = dataTotal.getString("PartCode_");
            String cwCode = dataTotal.getString("CWCode_");

            if ("".equals(cwCode))
                throw new DataValidateException(String.format("材料 %s 仓别为空，请核查！", partCode));

            // lastCWCode starts empty and empty codes are rejected above, so the first row always
            // opens a document.
            if (!lastCWCode.equals(cwCode)) {
                if (store != null)
                    store.save();

                // 多张仓别，生成多张领料单
                store = TBFactory.getBean(this, TBType.BA);
                tbNo = store.appendHead();
                MysqlQuery cdsTranH = store.getQuery(0);
                appendHead(baRemark, cwCode, manageNo, deptCode, cdsTranH);
            }
            lastCWCode = cwCode;

            // Detail rows go to query 1 of the store; the head went to query 0.
            MysqlQuery cdsTranB = store.getQuery(1);

            appendBody(dataTotal, store, cwCode, partCode, cdsTranB);

            // 记录输出结果
            if (!dataOut.locate("TBNo_", new Object[] { tbNo })) {
                // dataOut gets one row per document number, not one per detail row.
                dataOut.append();
                dataOut.setValue("TBNo_", tbNo);
            }
        }
        // Saves the last open document; earlier ones were saved when the warehouse changed.
        if (dataOut.size() > 0)
            store.save();
    }

    /**
     * Uses the same writing scheme as createBA_Merge, but per work order. Each work order's BOM is
     * sorted by warehouse and split on its own, and parts are not merged across work orders.
     */
    private void createBA(DataSet dataIn, DataSet dataOut, DataRow headIn, String defaultCWCode)
            throws DataValidateException, PartNotFindException, ServiceExecuteException, DataQueryException {
        // Declared outside the loop so that the document still open from the previous work order
        // is saved when the next work order's first row opens a new one.
        TranBAStore store = null;

        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);

        dataIn.first();
        while (dataIn.fetch()) {
            String workNo = dataIn.getString("WKNo_");
            DataValidateException.stopRun("派工单号不允许为空！", "".equals(workNo));

            DataSet dataBom = downloadBom(workNo, headIn, scanQrcode, enableMakelistbByIt);
            dataBom.first();
            while (dataBom.fetch()) {
                if ("".equals(dataBom.getString("CWCode_"))) {
                    dataBom.setValue("CWCode_", defaultCWCode);
                }
            }

            // 本次是生成一张领料单还是多张领料单取决于 CWCode 字段是否发生变化
            dataBom.setSort(new String[] { "CWCode_" });

            // 生成领料单
            String manageNo = dataBom.head().getString("ManageNo_");
            String deptCode = dataBom.head().getString("DeptCode_");
            String baRemark = dataBom.head().getString("Remark_");

            // Reset for each work order, so a new document always starts at a work order's first
            // row, even when its warehouse matches the previous one.
            String lastCWCode = "";
            String tbNo = "";
            dataBom.first();
            while (dataBom.fetch()) {
                String partCode = dataBom.getString("PartCode_");
                String cwCode = dataBom.getString("CWCode_");

                if ("".equals(cwCode))
                    throw new DataValidateException(String.format("材料 %s 仓别为空，请核查！", partCode));

                if (!lastCWCode.equals(cwCode)) {
                    if (store != null)
                        store.save();

                    // 多张仓别，生成多张领料单
                    store = TBFactory.getBean(this, TBType.BA);
                    tbNo = store.appendHead();
                    MysqlQuery cdsTranH = store.getQuery(0);
                    appendHead(baRemark, cwCode, manageNo, deptCode, cdsTranH);
                }
                lastCWCode = cwCode;

                MysqlQuery cdsTranB = store.getQuery(1);

                appendBody(dataBom, store, cwCode, partCode, cdsTranB);

                // 记录输出结果
                if (!dataOut.locate("TBNo_", new Object[] { tbNo })) {
                    dataOut.append();
                    dataOut.setValue("TBNo_", tbNo);
                }
            }
        }
        // Saves the last document opened; store is non-null whenever dataOut has a row.
        if (dataOut.size() > 0)
            store.save();
    }

    /**
     * Validates one work order and builds its material list from the exported product BOM, or for
     * one corporation from the order material table. It then applies substitutions and part data
     * and marks the work order as requisitioned. The returned rows carry Num_, CWCode_, ProcCode_
     * and part fields, and the head carries ManageNo_, DeptCode_ and Remark_.
     */
    private DataSet downloadBom(String workNo, DataRow headIn, boolean scanQrcode, boolean enableMakelistbByIt)
            throws DataValidateException, PartNotFindException, ServiceExecuteException, DataQueryException {
        String procCode = headIn.getString("ProcCode_");
        String procName = headIn.getString("ProcName_");
        String remark = headIn.getString("Remark_");
        // 载入派工单
        BuildQuery planQuery = new BuildQuery(this);
        planQuery.byField("CorpNo_", getCorpNo());
        planQuery.byField("TBNo_", workNo);
        planQuery.add("select * from %s", "WorkPlan");
        MysqlQuery dsPlan = planQuery.open();
        // A missing work order stops the run; every later step reads the plan's first row.
        DataValidateException.stopRun("没有找到派工单号：" + workNo, dsPlan.eof());

        // Duplicate guard. Without QR scanning, or with scanning but no process chosen, ToBA_ = 1
        // on the work order blocks it. With scanning and a process chosen, only that process's
        // detail status is checked.
        if (!scanQrcode) {
            DataValidateException.stopRun(String.format("派工单号：%s 已生成领料单，不允许重复生成领料单。", workNo), dsPlan.getInt("ToBA_") == 1);
        } else if (!"".equals(procCode)) {
            EntityOne<WPProcDetailEntity> entity = EntityOne.open(this, WPProcDetailEntity.class, new String[] {workNo, procCode});
            if (entity.isPresent() && entity.get().getStatus_() == WPProcDetailEntity.ProcStatusEnum.已领料) {
                throw new DataQueryException(String.format("派工单号：%s，制程 %s 已生成领料单，不允许重复生成领料单。", workNo, procName));
            }
        } else {
            DataValidateException.stopRun(String.format("派工单号：%s 已生成领料单，不允许重复生成领料单。", workNo), dsPlan.getInt("ToBA_") == 1);
        }

        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");
        double workNum = dsPlan.getDouble("Num_");

        // 查询订单用料表
        MysqlQuery dsMake = new MysqlQuery(this);
        dsMake.add("select * from %s ", "MakeListB");
        dsMake.add("where CorpNo_='%s' and OrdNo_='%s'", getCorpNo(), ordNo);
        dsMake.open();

        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            if (dsMake.eof()) {
                throw new DataQueryException(String.format("该订单 %s 还未导入BOM表，请先在采购计划中导入！", ordNo));
            }
        }

        // 查询订单
        BuildQuery ordQuery = new BuildQuery(this);
        ordQuery.byField("h.CorpNo_", getCorpNo());
        ordQuery.byField("h.Final_", 1);
        ordQuery.byField("b.TBNo_", ordNo);
        ordQuery.byField("b.It_", ordIt);
        ordQuery.add("select h.CorpNo_,h.TBDate_,h.CusCode_,h.ManageNo_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_ ");
        ordQuery.add("from %s h", "OrdH");
        ordQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        MysqlQuery dsOrdB = ordQuery.open();
        // The order must resolve to exactly one order line whose head has Final_ = 1; otherwise
        // the run stops.
        if (dsOrdB.eof())
            throw new DataQueryException(String.format("没有找到指定的订单号: %s-%s", ordNo, ordIt));
        if (dsOrdB.size() > 1)
            throw new DataQueryException(String.format("订单%s序号%s重复！", ordNo, ordIt));
        // 1、查询代用料 2、复制BOM，并进行处理
        MysqlQuery dsLog = new MysqlQuery(this);
        dsLog.add("select PartCode_,RePartCode_,sum(Num_) as Num_");
        dsLog.add("from %s", "t_part_replace_log");
        dsLog.add("where CorpNo_='%s' and OrdNo_='%s'", getCorpNo(), ordNo);
        dsLog.add("and ReplaceType_=%s", PartreplaceLogEntity.ReplaceType.采购.ordinal());
        // 按订单序号过滤代用记录
        if (enableMakelistbByIt) {
            dsLog.add("and OrdIt_=%s", ordIt);
        }
        dsLog.add("group by PartCode_,RePartCode_");
        dsLog.open();

        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
        String manageNo = dsOrdB.getString("ManageNo_");

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_"));

        // When checkDBSupCode returns a code, it replaces the customer code passed to the BOM
        // export.
        Optional<String> supCode = ObvoroCommon.checkDBSupCode(this, ordNo, dsOrdB.getString("PartCode_"));
        String cusCode = supCode.isEmpty() ? dsOrdB.getString("CusCode_") : supCode.get();

        // 导出产品BOM
        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this,
                DataRow.of("product", dsOrdB.getString("PartCode_"), "makeNum", workNum, "cusCode", cusCode))
                .getDataOutElseThrow();
        // An empty BOM stops the run, except for one corporation, which falls back to the order
        // material table further down.
        if (dsDetail.size() == 0 && !"184022".equals(getCorpNo())) {
            String msg = String.format("单号 %s 产品 【%s】 BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！", ordNo, descSpec);
            throw new DataQueryException(msg);
        }
        // ManageNo_ defaults to the order number; corporations in manageNoCorps overwrite it with
        // the order's ManageNo_.
        dsDetail.head().setValue("ManageNo_", ordNo);
        if (manageNoCorps.stream().anyMatch(getCorpNo()::equals))
            dsDetail.head().setValue("ManageNo_", manageNo);
        // The department comes from the request head when given, otherwise from the work order.
        dsDetail.head().setValue("DeptCode_", headIn.hasValue("DeptCode_") ? headIn.getString("DeptCode_") : dsPlan.getString("DeptCode_"));
        // The remark is the work-order remark, followed by the request remark after a comma when
        // one was sent.
        StringBuilder sb = new StringBuilder(dsPlan.getString("Remark_"));
        if (!"".equals(remark)) {
            sb.append(",").append(remark);
        }
        // 备注过长时截断
        dsDetail.head().setValue("Remark_", Utils.copy(sb.toString(), 1, 50) + "," + descSpec + "," + cusName);
        // The combined remark is cut to 50 characters before the description, spec and customer
        // short name are appended. Any result over 60 is then cut to 57 characters plus "...",
        // giving exactly 60.
        if (dsDetail.head().getString("Remark_").length() > 60) {
            dsDetail.head().setValue("Remark_", Utils.copy(dsDetail.head().getString("Remark_"), 1, 57) + "...");
        }

        // 只保留指定制程的材料
        if (!"".equals(procCode)) {
            // Keeps only rows of the chosen process. The loop advances only on a kept row and
            // relies on delete to leave the cursor on the following row, which is why fetch is not
            // used here.
            dsDetail.first();
            while (!dsDetail.eof()) {
                if (procCode.equals(dsDetail.getString("ProcCode_")))
                    dsDetail.next();
                else
                    dsDetail.delete();
            }
            dsDetail.first();
            // An empty result after filtering stops the run, except for the listed corporations.
            if (dsDetail.size() == 0 && !"184022".equals(getCorpNo()) && !"204017".equals(getCorpNo()) && !"214021".equals(getCorpNo()) && !"224023".equals(getCorpNo())) {
                String msg = String.format("单号 %s 产品【%s】BOM表材料中不存在相应制程 %s，请您重新选择制程！", ordNo, descSpec, procName);
                throw new DataQueryException(msg);
            }
        }

        // For these corporations an empty list returns at once, so the work order is not marked
        // ToBA_ and the process status is not updated.
        if (dsDetail.size() == 0 && ("204017".equals(getCorpNo()) || "214021".equals(getCorpNo()) || "224023".equals(getCorpNo())))
            return dsDetail;

        if (dsDetail.size() == 0) {
            // 不存在BOM表时取该订单用料表，转成领料单草稿单自动领料
            if ("184022".equals(getCorpNo())) {
                // Reached only for the one corporation exempted above. Its fallback rows still go
                // through substitution and part enrichment below.
                dsDetail = getMakelistB(ordNo);
                if (dsDetail.size() == 0)
                    throw new DataQueryException(String.format("单号 %s 产品 【%s】 不存在订单用料表，不允许自动生成领料单草稿单！",ordNo, descSpec));
            }
        }

        // 处理代用料，需要特殊处理，不能简单地处理
        if (!dsLog.eof()) {
            // Each substitution moves quantity from the original part to its replacement, capped
            // by what the original has. An original of 10 with log 4 leaves 6 and adds 4; with log
            // 12 it leaves 0 and adds 10.
            while (dsLog.fetch()) {
                String rePartCode = dsLog.getString("RePartCode_");
                String partCode1 = dsLog.getString("PartCode_");
                // Only the first row holding the original part is adjusted, and nothing happens
                // when that part is absent.
                if (dsDetail.locate("PartCode_", partCode1)) {
                    String reprocCode = dsDetail.getString("ProcCode_");
                    String cwCode = dsDetail.getString("CWCode_");
                    String remark1 = dsDetail.getString("Remark_");
                    double detailNum = dsDetail.getDouble("Num_");
                    double logNum = dsLog.getDouble("Num_");
                    if (detailNum - logNum <= 0) {
                        dsDetail.setValue("Num_", 0);
                    } else {
                        dsDetail.setValue("Num_", detailNum - logNum);
                    }
                    // 如果领料明细里已存在代入料，增加数量
                    if (dsDetail.locate("PartCode_", rePartCode)) {
                        dsDetail.setValue("Num_", dsDetail.getDouble("Num_") + (detailNum > logNum ? logNum : detailNum));
                    } else {
                        // A new replacement row copies process, warehouse and remark from the
                        // original part's row.
                        dsDetail.append();
                        dsDetail.setValue("PartCode_", rePartCode);
                        dsDetail.setValue("Num_", detailNum > logNum ? logNum : detailNum);
                        dsDetail.setValue("ProcCode_", reprocCode);
                        dsDetail.setValue("CWCode_", cwCode);
                        dsDetail.setValue("Remark_", remark1);
                    }
                }
            }
        }

        // 订单用料表中需求数为 0 的材料不领料
        if (!dsMake.eof() && "224023".equals(getCorpNo())) {
            // Only for this corporation: parts whose NeedNum_ is 0 in the order material table are
            // removed from the list.
            dsMake.first();
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_"))) {
                    if (dsMake.getDouble("NeedNum_") == 0) {
                        dsDetail.delete();
                    }
                }
            }
        }

        // 补充完整材料信息
        GetPartInfo partInfo = new GetPartInfo(this);
        // Every part code is registered with GetPartInfo before any lookup in the next loop.
        for (DataRow rs : dsDetail) {
            partInfo.prepare(rs.getString("PartCode_"));
        }

        dsDetail.first();
        while (dsDetail.fetch()) {
            String partCode = dsDetail.getString("PartCode_");
            PartinfoEntity part = partInfo.lookup(partCode);
            dsDetail.setValue("Desc_", part.getDesc_());
            dsDetail.setValue("Spec_", part.getSpec_());
            dsDetail.setValue("Unit_", part.getUnit_());
            // Rate1_ falls back to 1 when BoxNum_ is 0, which keeps the Num1_ division in
            // appendBody away from zero.
            dsDetail.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
            dsDetail.setValue("CostUP_", part.getCostUP_());
            dsDetail.setValue("OriUP_", part.getInUP_());
            // Current stock is taken for the part in the row's own warehouse.
            dsDetail.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, dsDetail.getString("CWCode_")));
            dsDetail.setValue("OrdNo_", dsPlan.getString("OrdNo_"));
            dsDetail.setValue("OrdIt_", dsPlan.getInt("OrdIt_"));
            dsDetail.setValue("WKNo_", workNo);

            // The cast truncates toward zero, so 2.9 becomes 2.
            if ("214007".equals(getCorpNo())) { // 半成品数量取整
                if ("半成品".equals(dsDetail.getString("Class1_"))) {
                    dsDetail.setValue("Num_", (int) dsDetail.getDouble("Num_"));
                }
            }
            if ("224023".equals(getCorpNo())) {
                if (dsDetail.getDouble("AxleNum_") != 0) {
                    // SingleWeight_ is Num_ / AxleNum_ to two decimals, and SingleLength_ is
                    // SingleWeight_ × 1000 / Volume_ × 1000, rounded up. Num_ 10 with AxleNum_ 4
                    // gives 2.5, and Volume_ 500 then gives 5000. Both are skipped when AxleNum_
                    // is zero, and SingleLength_ also when Volume_ is null or zero.
                    dsDetail.setValue("SingleWeight_", Utils.roundTo(dsDetail.getDouble("Num_") / dsDetail.getDouble("AxleNum_"), -2));
                    if (!(part.getVolume_() == null || part.getVolume_() == 0)) {
                        double singleLength = dsDetail.getDouble("SingleWeight_") * 1000 / part.getVolume_() * 1000;
                        dsDetail.setValue("SingleLength_", Utils.ceil(singleLength));
                    }
                }
            }
        }

        // 更新派工单的领料状态
        dsPlan.edit();
        // Set for every list that reaches this point, in scan mode too, so the non-scan duplicate
        // guard rejects this work order afterwards.
        dsPlan.setValue("ToBA_", 1);
        dsPlan.post();

        // 如果开启扫码加工，那么生成领料单的时候去把派工明细的状态更新掉
        if (scanQrcode) {
            // In scan mode, every process detail of the work order, or only the chosen process, is
            // set to 已领料. The scan-mode guard checks this status on the next run.
            SqlWhere where = SqlWhere.create(this, WPProcDetailEntity.class, new String[] { workNo });
            if (!Utils.isEmpty(procCode)) {
                where.eq("ProcCode_", procCode);
            }

            SqlText sql = where.build();
            EntityMany.open(this, WPProcDetailEntity.class, sql).updateAll(item -> {
                item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已领料);
            });
        }

        return dsDetail;
    }

    // 填写领料单表头
    private void appendHead(String remark, String cwCode, String ordNo, String deptCode, MysqlQuery cdsTranH) {
        // Edits the head row created by store.appendHead. The date is always today, and WHCode_ is
        // the warehouse that groups this document; callers pass manageNo as the ordNo parameter.
        cdsTranH.edit();
        // 记录单据信息
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("ManageNo_", ordNo);
        cdsTranH.setValue("DeptCode_", deptCode);
        cdsTranH.setValue("Remark_", remark);
        cdsTranH.setValue("WHCode_", cwCode);
        cdsTranH.post();
    }

    // 填写领料单身子
    private void appendBody(DataSet dataSet, TranBAStore store, String cwCode, String partCode, MysqlQuery cdsTranB) {
        // store.appendBody adds the detail row that the edit below fills. dataSet must already be
        // positioned on the source row.
        store.appendBody();

        cdsTranB.edit();
        cdsTranB.setValue("PartCode_", partCode);

        // Num_ is rounded to the unit's decimal count, so 2 decimals turn 3.456 into 3.46. The
        // listed corporations then replace it with the raw quantity rounded up, so 3.2 becomes 4.
        int point = ObvoroCommon.getPoint(this, dataSet.getString("Unit_"));
        cdsTranB.setValue("Num_", Utils.roundTo(dataSet.getDouble("Num_"), -point));
        // 这些帐套不支持小数，数量向上取整
        if ("204020".equals(getCorpNo()) || "204017".equals(getCorpNo()) || "222019".equals(getCorpNo()))
            cdsTranB.setValue("Num_", Utils.ceil(dataSet.getDouble("Num_")));
        cdsTranB.setValue("Desc_", dataSet.getString("Desc_"));
        cdsTranB.setValue("Spec_", dataSet.getString("Spec_"));
        cdsTranB.setValue("Unit_", dataSet.getString("Unit_"));
        cdsTranB.setValue("Rate1_", dataSet.getDouble("Rate1_"));
        // Num1_ = Num_ / Rate1_, using the rounded Num_; for example, 24 / 12 = 2.
        cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
        cdsTranB.setValue("CostUP_", dataSet.getDouble("CostUP_"));
        // The source column is OriUP_, which downloadBom and getMakelistB fill.
        cdsTranB.setValue("OriUP_", dataSet.getDouble("OriUP_"));
        cdsTranB.setValue("CurStock_", dataSet.getDouble("CurStock_"));
        // 此外增加 金额
        cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
        cdsTranB.setValue("OrdNo_", dataSet.getString("OrdNo_"));
        cdsTranB.setValue("OrdIt_", dataSet.getInt("OrdIt_"));
        cdsTranB.setValue("CWCode_", cwCode);
        cdsTranB.setValue("WKNo_", dataSet.getString("WKNo_"));
        cdsTranB.setValue("ProcCode_", dataSet.getString("ProcCode_"));
        cdsTranB.setValue("Remark_", dataSet.getString("Remark_"));
        // These three fields come from the calculation that downloadBom makes for the same
        // corporation.
        if ("224023".equals(getCorpNo())) {
            cdsTranB.setValue("AxleNum_", dataSet.getDouble("AxleNum_"));
            cdsTranB.setValue("SingleWeight_", dataSet.getDouble("SingleWeight_"));
            cdsTranB.setValue("SingleLength_", dataSet.getDouble("SingleLength_"));
        }
        cdsTranB.post();

    }

    // 从订单用料表取材料明细，用于BOM不存在时转成领料单草稿单自动领料
    private DataSet getMakelistB(String ordNo) {
        // Builds a plain list from MakeListB joined with PartInfo, taking NeedNum_ as Num_ along
        // with the part's InUP_ and CWCode_. ProcCode_ and Remark_ stay unset.
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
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
