/*
 * Manages a production material-return document: a header row (Tranc2h), its numbered body rows
 * (Tranc2b) and its status. append creates a draft and modify rewrites it. deleteBody drops one
 * body row and renumbers the rest before passing the result to modify. update_status opens header
 * and body inside one transaction and sends them to confirm (1), revert to draft (0) or void (-1).
 * Each of these checks a passport permission and the current status, queues stock and MRP entries
 * in an UpdateManager, executes them, then writes the new header status. Drafts only touch the MRP
 * pick and plan figures; confirming and reverting also book stock, make-list, department, process,
 * lot-number and ERP changes.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Workplan;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.stock.entity.Tranc2bEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.manufacture.ml.services.UpdateMakeList;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;
import site.obvoro.manufacture.op.services.UpdateDeptStock;
import site.obvoro.manufacture.tf.services.UpdateProcStock;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AM;
import site.obvoro.stock.lotNo.SvrLotNo;

/**
 * Prototype scope gives each lookup a new instance. The class has no fields, so all state passes
 * through the IHandle and the entities handed between methods.
 */
@Scope("prototype")
@Component
@LastModified(name = "王小明", main = "王小明", date = "2024-02-20")
public class SvrTranAM implements IService {

    /**
     * headIn must carry Status_ and TBNo_, and the header must exist or TBNoNotFindException is
     * thrown before any branch runs. Each branch either returns true or throws. A thrown exception
     * therefore skips the commit, and the transaction is closed uncommitted by try-with-resources.
     * dataOut echoes the input head and may gain a WorkFlow_ flag or ERP upload results from the
     * chosen branch.
     */
    public DataSet update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(headIn);

        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            EntityMany<Tranc2bEntity> entityB = EntityMany.open(handle, Tranc2bEntity.class, tbNo);

            // NewStatus = -1作废、NewStatus = 0撤销(转草稿)、NewStatus = 1确认(生效)
            boolean result = false;
            switch (status) {
                case -1:
                    result = UpdateStatus3(handle, entityH, entityB, tbNo);
                    break;
                case 0:
                    result = UpdateStatus0(handle, entityH, entityB, tbNo, dataOut);
                    break;
                case 1:
                    result = UpdateStatus1(handle, entityH, entityB, tbNo, dataOut);
                    break;
                default:
                    // Any status other than -1, 0 or 1 is rejected, so the header status 2 set by
                    // the workflow path can never be requested directly here.
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            if (result)
                tx.commit();

            return dataOut.setState(1);
        }
    }

    /**
     * Confirmation first runs validation (permission, date, department, document type, workflow)
     * and may stop early with status 2. It then fills product codes, loops over every body row and
     * queues all stock effects. Over-returned rows are collected during the loop and reported
     * together afterwards. Only then are the queued entries executed, header totals written, the
     * department amount raised, the document uploaded and history recorded.
     */
    private boolean UpdateStatus1(IHandle handle, EntityOne<Tranc2hEntity> entityH, EntityMany<Tranc2bEntity> entityB, String tbNo, DataSet dataOut) throws ServiceException, DataException {
        List<SvrTranAM_UpdateStatus1Impl> pluginsList = PluginsFactory.getPluginsList(handle, SvrTranAM_UpdateStatus1Impl.class);

        // 判断当前操作员有无审核生效权限
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        DataValidateException.stopRun("您没有生产领料退回单生效权限，不允许生效！", !ps.isFinish());

        Tranc2hEntity tranH = entityH.get();
        TWHControl whs = TWHControl.getWHControl(handle);
        //不能确认本月之后的单据！
        if (tranH.getTBDate_().toMonthBof().after(new Datetime().toMonthBof())) {
            throw new WorkingException(String.format("单据日期 %s 大于当月，不允许生效", tranH.getTBDate_()));
        }
        if (Utils.isEmpty(tranH.getDeptCode_())) {
            throw new WorkingException("部门不允许为空，请选择退料部门！");
        }
        // isDepute throws when the department code does not exist, so an unknown department stops
        // confirmation here. Outsourced departments skip all the level checks below.
        boolean isDepute = isDepute(handle, tranH.getDeptCode_());
        boolean scanQrCode = EnableScanWPQRCode.isOn(handle);
        if (!isDepute){
            if ("224023".equals(handle.getCorpNo())){
                // For this corporation code a department code must be 16 or 20 characters long
                // when QR scanning is on; the error message equates those lengths with third- and
                // fourth-level departments.
                if (scanQrCode && (tranH.getDeptCode_().length() != 16 && tranH.getDeptCode_().length() != 20)) {
                    throw new WorkingException("退料部门必须为三级部门或者四级部门！");
                }
            }else if ("231185".equals(handle.getCorpNo())){
                // For this corporation code a 16- or 20-character code passes without a query. Any
                // other length passes only when no enabled department of the corporation has a
                // code four characters longer that starts with it, meaning the department has no
                // children.
                String deptCode = tranH.getDeptCode_();
                boolean hasSubDept = deptCode.length() != 16 && deptCode.length() != 20;

                if (hasSubDept){
                    SqlWhere where = SqlWhere.create(handle, DeptEntity.class);
                    SqlText sqlText = where.eq("CorpNo_", handle.getCorpNo())
                            .eq("Disable_", 0)
                            .build();

                    // Each underscore is a single-character LIKE wildcard. With a 12-character
                    // code, for example, this matches only enabled codes of exactly 16 characters
                    // that begin with it.
                    sqlText.add("and Code_ like '%s____'", deptCode);
                    hasSubDept = EntityQuery.findMany(handle, DeptEntity.class, sqlText).size() > 0;
                }

                if (scanQrCode && hasSubDept) {
                    throw new DataQueryException("退料部门必须为三级部门或者四级部门或者末级部门！");
                }
            }else if (scanQrCode && tranH.getDeptCode_().length() != 16){
                throw new WorkingException("退料部门必须为三级部门！");
            }
        }
        // 单别是否正确
        if (!TBType.AM.name().equals(tranH.getTB_()))
            throw new WorkingException("当前单据对应单别不是领料退回单，不允许生效，请重新进入此单据！");
        //流程单确认
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.AM.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When the workflow check does not pass, the header is parked with status 2 and true is
        // returned. update_status then commits only that status change and the WorkFlow_ flag; no
        // stock, lot or amount entry is made.
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(handle, TBType.AM);
            WorkflowImpl obj = Application.getBean(handle, flowClass);
            if (!obj.check(entityH.dataSet().current())) {
                entityH.update(item -> item.setStatus_(2));
                dataOut.head().setValue("WorkFlow_", true);
                return true;
            }
        }
        //回写产品货号
        writeBackProductCode(handle, entityB, tbNo);

        TAppACLockedSet.GetLock(handle, tranH.getTBDate_().format("yyyyMM"), false);  //判断当前本月是否已经结账

        // 生效后单据不允许再次确认生效
        if (tranH.getStatus_() == 1)
            throw new WorkingException("不可以重复确认单据！");
        if (tranH.getStatus_() == -1)
            throw new WorkingException("不可以确认已作废单据！");

        // A corporation setting can reset the document date to today at confirmation. Without
        // warehouse control the header warehouse is forced to the fixed placeholder value, so the
        // empty-warehouse check below cannot fail in that mode.
        entityH.update(item -> {
            if (UpdateTBDateToEffectiveDate.isOn(handle)) {
                item.setTBDate_(new FastDate());
            }
            if (whs.equals(TWHControl.whcNone))
                item.setWHCode_("仓库");
        });

        // Both checks throw after the header update above, and that update is left uncommitted
        // along with the rest of the transaction.
        if (entityB.isEmpty())
            throw new WorkingException(String.format("%s单身记录为空，不允许确认单据！", tbNo));

        String WHCode = tranH.getWHCode_();
        if (Utils.isEmpty(WHCode))
            throw new WorkingException("仓别不允许为空");

        double fOriAmount = 0;

        // The manager only collects StockData and MrpNumStockData entries for the document's
        // year-month. Nothing is booked until execute runs after the loop, so a row that fails
        // validation prevents all stock changes.
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(tranH.getTBDate_().getYearMonth());
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));

        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_AM bean = Application.getBean(handle, LotNo_AM.class);
        // Maps each lot-managed part code to its total returned quantity across the rows.
        // LinkedHashMap keeps first-seen order for the lot status check after the loop.
        Map<String, Double> items = new LinkedHashMap<>();
        //退料数量超出领料数量的提示
        StringBuilder builder = new StringBuilder();

        for (Tranc2bEntity item : entityB) {
            //校验退料数量不超过领料数量
            String ordNo = item.getOrdNo_();
            Integer ordIt = item.getOrdIt_();
            // The return-versus-issue check applies only to rows linked to both an order number
            // and an order item.
            if (!Utils.isEmpty(ordNo) && ordIt != null) {
                MysqlQuery ds = new MysqlQuery(handle);
                // Fetches confirmed issue rows (document numbers starting with BA) for the same
                // part and order, and also the same order item when make lists are tracked per
                // item.
                ds.add("select TBNo_,Num_ from %s", "TranC2B");
                SqlWhere where = ds.addWhere();
                where.eq("CorpNo_", handle.getCorpNo())
                        .eq("PartCode_", item.getPartCode_())
                        .eq("OrdNo_", ordNo);
                if (enableMakelistbByIt) {
                    where.eq("OrdIt_", ordIt);
                }
                where.like("TBNo_", TBType.BA.name(), SqlWhere.LinkOptionEnum.Right)
                        .eq("Final_", true)
                        .build();
                ds.openReadonly();
                if (!ds.eof()) {
                    // Each plugin sees the open issue rows before the quantity comparison and can
                    // stop confirmation by throwing.
                    for (SvrTranAM_UpdateStatus1Impl plugin : pluginsList) {
                        plugin.UpdateStatus1_attachValidate(ds);
                    }
                    MysqlQuery backDs = new MysqlQuery(handle);
                    // Sums the quantity of already-confirmed return rows (document numbers
                    // starting with AM) for the same part and order.
                    backDs.add("select sum(Num_) as BackNum_ from %s", "TranC2B");
                    where = backDs.addWhere();
                    where.eq("CorpNo_", handle.getCorpNo())
                            .eq("PartCode_", item.getPartCode_())
                            .eq("OrdNo_", ordNo);
                    if (enableMakelistbByIt) {
                        where.eq("OrdIt_", ordIt);
                    }
                    where.like("TBNo_", TBType.AM.name(), SqlWhere.LinkOptionEnum.Right)
                            .eq("Final_", true)
                            .build();
                    backDs.openReadonly();
                    double num = ds.records().stream().mapToDouble(row -> row.getDouble("Num_")).sum();
                    double backNum = backDs.getDouble("BackNum_");
                    // Example: issued 10, already returned 4, this row 7 gives 4 + 7 = 11 > 10, so
                    // the row is reported. When the sum query has no row, only this row's quantity
                    // is compared with the issued total.
                    if (!backDs.eof() && (item.getNum_() + backNum > num)) {
                        builder.append(String.format("序 %s 退料数量不能大于领料数量，", item.getIt_()));
                    } else if (item.getNum_() > num) {
                        builder.append(String.format("序 %s 退料数量不能大于领料数量，", item.getIt_()));
                    }
                }
            }
            //更正仓库
            switch (whs) {
                case whcNone:
                case whcHead:
                    item.setCWCode_(WHCode);
                    break;
                case whcBody:
                    if (Utils.isEmpty(item.getCWCode_())) {
                        throw new WorkingException("仓别不允许为空");
                    }
                    break;
            }
            // The part's cost price overwrites both CostUP_ and OriUP_, replacing whatever prices
            // were saved with the draft. Example: cost 2.5 and quantity 4 give OriAmount_ 10.
            double costUP = GetCostUP(handle, item.getPartCode_());
            item.setCostUP_(costUP);
            item.setFinal_(true);
            item.setOriUP_(costUP);
            item.setOriAmount_(item.getOriUP_() * item.getNum_());
            item.post();

            fOriAmount += item.getOriAmount_();

            double num = item.getNum_();
            double spareNum = item.getSpareNum_();
            double oriUP = item.getOriUP_();

            // A return is booked as a negative issue: stock rises by num, and OutNum and OutAmount
            // are negative. Example: num 5, spare 1, price 2 give OutNum -5 and OutAmount -(5 - 1)
            // × 2 = -8.
            StockData stockData = um.add(new StockData());
            stockData.setDate(tranH.getTBDate_());
            stockData.setPartCode(item.getPartCode_());
            stockData.setCwCode(item.getCWCode_());
            stockData.setStock(num);
            stockData.setOutNum(num * -1)
                    .setOutAmount((num - spareNum) * oriUP * -1);

            // 生成日志流水 FOR MRP
            stockLog.append(handle, tbNo, tranH.getTBDate_().toFastDate(), item.getPartCode_(), item.getCWCode_(), num, 1);

            // 保存领料数量以及缺货数到ordb
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(tranH.getTBDate_());
            data.setPartCode(item.getPartCode_());
            data.setCwCode(item.getCWCode_());
            data.setPickNum(num);
            data.setPlanNum(num);

            // The negated quantity is passed to the make list of the order, per order item when
            // that option is on; UpdateStatus0 passes the positive quantity.
            if (!Utils.isEmpty(item.getOrdNo_())) {
                UpdateMakeList uml = new UpdateMakeList(handle);
                uml.setOrdNo(item.getOrdNo_());
                if (enableMakelistbByIt) {
                    uml.update(item.getOrdIt_(), item.getPartCode_(), (item.getNum_() * -1));
                } else {
                    uml.update(item.getPartCode_(), (item.getNum_() * -1));
                }
            }
            //更新车间累计入库数量
            if (!Utils.isEmpty(item.getProductCode_())) {
                UpdateDeptStock upDept = Application.getBean(handle, UpdateDeptStock.class);
                upDept.setTBDate(tranH.getTBDate_().toFastDate());
                // With QR scanning on, only the first 12 characters of the department code are
                // used, so that mode requires a code of at least 12 characters.
                upDept.setDeptCode(!scanQrCode ? tranH.getDeptCode_() : tranH.getDeptCode_().substring(0, 12));
                upDept.setPartCode(item.getProductCode_());
                upDept.setInNum(item.getMakeNum_());
                upDept.exec();
            }
            //更新工序累计入库数量
            if (scanQrCode && !Utils.isEmpty(item.getProductCode_()) && !Utils.isEmpty(item.getProcCode_())) {
                UpdateProcStock upProc = Application.getBean(handle, UpdateProcStock.class);
                upProc.setTBDate(tranH.getTBDate_());
                upProc.setDetpCode(tranH.getDeptCode_());
                upProc.setProcCode(item.getProcCode_());
                upProc.setPartCode(item.getProductCode_());
                upProc.setInNum(item.getMakeNum_());

                upProc.update();
            }
            //启用批号管理
            if (bean.isUseLotNo(handle, item.getPartCode_())) {
                String lotNo = item.getLotNo_();
                if (Utils.isEmpty(lotNo)) {
                    throw new WorkingException(String.format("商品 %s,%s 已启用批号管理，批号不允许为空！", item.getDesc_(), item.getSpec_()));
                }
                if (lotNo.contains("`")) {
                    String[] arr = lotNo.split("`");
                    lotNo = arr[0];
                }
                //通过先进先出原则 逐条插入批号管理详情表
                DataRow dataRow = new DataRow();
                dataRow.setValue("PartCode_", item.getPartCode_());
                dataRow.setValue("LotNo_", item.getLotNo_());
                dataRow.setValue("CWCode_", item.getCWCode_());

                // Sources are consumed in the order searchSrcNo returns them. Example: need 7,
                // sources of 4 then 5: 4 is saved against the first, 3 remains, then 3 is saved
                // against the second and the loop stops. Leftovers are rounded to four decimal
                // places so repeated subtraction does not drift.
                DataSet srcData = SvrLotNo.searchSrcNo(handle, dataRow);
                double total = item.getNum_();
                while (srcData.fetch()) {
                    if (srcData.getDouble("Num_") >= total) {
                        bean.save(tbNo, lotNo, tranH.getTBDate_().toFastDate(), item.getPartCode_(), total, item.getCWCode_(), srcData.getString("TBNo_"));
                        break;
                    } else {
                        bean.save(tbNo, lotNo, tranH.getTBDate_().toFastDate(), item.getPartCode_(), srcData.getDouble("Num_"), item.getCWCode_(), srcData.getString("TBNo_"));
                        total = Utils.roundTo(total - srcData.getDouble("Num_"), -4);
                    }
                }
                //记录商品
                if (items.containsKey(item.getPartCode_())) {
                    items.put(item.getPartCode_(), items.get(item.getPartCode_()) + item.getNum_());
                } else {
                    items.put(item.getPartCode_(), item.getNum_());
                }
            }
        }

        //退料数量校验
        if (!builder.isEmpty()) {
            throw new DataQueryException(builder.toString() + "不允许退料！");
        }

        //判断批号管理状态
        for (String partCode : items.keySet()) {
            // The lot status is set to 1 only for parts whose recorded lot quantity satisfies
            // checkLotNo against the total returned.
            if (bean.checkLotNo(handle, tbNo, partCode, items.get(partCode))) {
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }

        um.execute();

        // Totals Num_ over all body rows for the header TNum_.
        DataSet data = entityB.dataSet().setReadonly(false);
        SumRecord sum = new SumRecord(data);
        sum.addField("Num_");
        sum.run();

        // The running total is copied to a local that is never reassigned so the lambda below may
        // capture it, as Java requires.
        double fOriAmount1 = fOriAmount;
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
            item.setSyncStatus_(0);
            item.setTNum_(sum.getDouble("Num_"));
            item.setTOriAmount_(fOriAmount1);
        });

        // Adds the document's original-currency total to the department's accumulated amount;
        // UpdateStatus0 subtracts the stored header total.
        UpdateAmount(handle, tranH.getDeptCode_(), fOriAmount);  //更新部门(车间)累计入库金额

        // 向ERP上传生产领料退回单
        SyncERP sync = new SyncERP(handle);
        DataSet ds = new DataSet();
        // The upload carries the header and body as they stand after confirmation, including the
        // new status, prices and warehouses.
        ds.head().copyValues(entityH.dataSet().current());
        ds.appendDataSet(entityB.dataSet());
        sync.upload(dataOut, "TranAF", ds);

        //检查此单是否跨月，是则服务里面执行[自动回算库存]
        if (tranH.getTBDate_().subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(handle);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("生产领料退回单跨月生效库存回算" + tbNo);
            svr.exec();
        }

        //记录单据历史
        String tempStr = String.format("%s 确认了草稿状态的生产领料退回单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Reads the part's cost price, falling back to the inbound price when cost is zero. Returns 0
     * when the part is not found or both prices are zero. The boxed result is unboxed at the
     * caller.
     */
    public Double GetCostUP(IHandle Handle, String ACode) {
        double Result = 0;
        MysqlQuery cdsCost = new MysqlQuery(Handle);
        cdsCost.add("select Code_,InUP_,CostUP_ from %s", "PartInfo");
        cdsCost.addWhere().eq("CorpNo_", Handle.getCorpNo()).eq("Code_", ACode).build();
        cdsCost.open();
        if (!cdsCost.eof()) {
            Result = cdsCost.getDouble("CostUP_");
            if (Result == 0)
                Result = cdsCost.getDouble("InUP_");
        }
        return Result;
    }

    /**
     * Adds a signed delta to the department's Amount_: positive on confirmation, negative on
     * revert. A missing department throws.
     */
    private void UpdateAmount(IHandle Handle, String ADeptCode, Double ATOriAmount) throws WorkingException {
        EntityOne<DeptEntity> entityD = EntityOne.open(Handle, DeptEntity.class, ADeptCode)
                .isEmptyThrow(() -> new WorkingException(String.format("%s 部门不存在", ADeptCode)));
        entityD.update(item -> item.setAmount_(item.getAmount_() + (ATOriAmount)));
    }

    /**
     * Reads the distinct order and order-item pairs from this document's stored body rows, not
     * from the in-memory rows, and processes each pair in turn.
     */
    private void writeBackProductCode(IHandle Handle, EntityMany<Tranc2bEntity> em, String TBNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(Handle);
        ds.add("select OrdNo_,OrdIt_ from %s", "TranC2B");
        ds.addWhere().eq("CorpNo_", Handle.getCorpNo()).eq("TBNo_", TBNo).build();
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();
        ds.first();
        while (ds.fetch()) {
            process(Handle, em, ds.getString("OrdNo_"), ds.getInt("OrdIt_"));
        }
    }

    /**
     * Derives the product made from a returned material and how many units the return represents.
     * Rows without an order number or with order item 0 are skipped. The order line must exist or
     * an exception stops confirmation. A product with no confirmed BOM main-material row leaves
     * the rows unchanged.
     */
    private void process(IHandle Handle, EntityMany<Tranc2bEntity> em, String OrdNo,
                         int OrdIt) throws WorkingException {
        if (Utils.isEmpty(OrdNo) || (OrdIt == 0))
            return;
        MysqlQuery cdsOrd = new MysqlQuery(Handle);
        cdsOrd.add("select PartCode_ from %s ", "OrdB");
        cdsOrd.addWhere().eq("CorpNo_", Handle.getCorpNo()).eq("TBNo_", OrdNo).eq("It_", OrdIt).build();
        cdsOrd.open();
        if (cdsOrd.eof())
            throw new WorkingException(String.format("订单 %s，订序 %s，不存在！", OrdNo, OrdIt));
        String PartCode = cdsOrd.getString("PartCode_");
        MysqlQuery cdsBOM = new MysqlQuery(Handle);
        cdsBOM.add("select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_ from %s b ", "BOMB");
        cdsBOM.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_ ", "BOML1");
        cdsBOM.addWhere()
                .eq("b.CorpNo_", Handle.getCorpNo())
                .eq("b.PartCode_", PartCode)
                .eq("b.Final_", 1)
                .eq("l1.MainMaterial_", 1)
                .build();
        cdsBOM.open();
        if (cdsBOM.eof())
            return;
        // Only the first main-material BOM row returned by the query is compared, since the query
        // cursor is never advanced inside this loop.
        for (Tranc2bEntity item : em) {
            if (item.getPartCode_().equals(cdsBOM.getString("PartCode_")) && (item.getOrdNo_().equals(OrdNo)) && (item.getOrdIt_().equals(OrdIt))) {
                double num = item.getNum_() * -1;
                double assNum = cdsBOM.getDouble("AssNum_"); //组件数量
                double baseNum = cdsBOM.getDouble("BaseNum_"); //基础数量
                double loseRate = cdsBOM.getDouble("LoseRate_"); //损耗率
                //更新母件数量=明细领取/(组件数量/基础数量)/(1+损耗率)
                double makeNum = 0;
                // Example: returning 10 gives num -10; with component quantity 2, base quantity 1
                // and loss rate 0.25 the result is -10 × 1 / 2 / 1.25 = -4, so MakeNum_ is -4
                // after rounding to a whole number. A zero component quantity leaves MakeNum_ at
                // 0, but the product code is still written.
                if (assNum != 0)
                    makeNum = num * baseNum / assNum / (1 + loseRate);
                item.setProductCode_(PartCode);
                item.setMakeNum_(Utils.roundTo(makeNum, 0));
                item.post();
            }
        }
    }

    /**
     * Reverting mirrors confirmation: the same kinds of entries are queued with opposite signs,
     * lot records are marked -1 and the department amount is reduced. It runs only for confirmed
     * documents of this type that have not been transferred to finance; the closed-month lock and
     * the U8 plugin checks come first.
     */
    private boolean UpdateStatus0(IHandle handle, EntityOne<Tranc2hEntity> entityH, EntityMany<Tranc2bEntity> entityB, String tbNo, DataSet dataOut) throws ServiceException, DataException {
        // 判断当前操作员有无反审核生效权限
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        DataValidateException.stopRun("您没有生产领料退回单撤销权限，不允许撤销！", !ps.isCancel());

        Tranc2hEntity tranH = entityH.get();
        TAppACLockedSet.GetLock(handle, tranH.getTBDate_().format("yyyyMM"), false);//判断当前本月是否已经结账
        //已抛转至财务的单据不允许撤销
        ITransferAcc accBean = ITransferAcc.getBean(TBType.BA);
        // A null accounting bean means there is no finance transfer to check, and the revert
        // continues.
        if ((accBean != null) && accBean.isToAccAP(handle, tbNo))
            throw new DataValidateException("此单已抛转至财务不允许撤销！");
        /*
         * 是否有u8领料单？
         */
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(handle, tbNo, List.of("materialout"));
        }

        // 判断是否已经撤销过了
        if (tranH.getStatus_() == 0)
            throw new WorkingException("不可以重复撤消单据！");
        if (tranH.getStatus_() == -1)
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", tranH.getUpdateDate_(), tranH.getUpdateUser_()));

        //如果单据不是生产领料退回单，不予撤销
        if (!TBType.AM.name().equals(tranH.getTB_())) {
            throw new WorkingException("当前单据对应单别不是领料退回单，不允许撤销，请重新进入此单据！");
        }
        //反审核流程
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.AM.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // The workflow records are reset only when workflow is enabled for this document type.
        if (workFlowEnabled) {  //流程启用才执行一下方法
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }
        //产品库存
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(tranH.getTBDate_().getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));

        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
        StockNumLogAppend stockLog = new StockNumLogAppend();
        boolean scanQrCode = EnableScanWPQRCode.isOn(handle);

        LotNo_AM bean = Application.getBean(handle, LotNo_AM.class);
        Set<String> items = new HashSet<>();

        for (var item : entityB) {
            item.setFinal_(false);
            item.post();

            if (bean.isUseLotNo(handle, item.getPartCode_())) {
                items.add(item.getPartCode_());
            }

            // num is the negated quantity, so every entry below carries the opposite sign of the
            // one made at confirmation.
            double num = -1 * item.getNum_();
            double spareNum = item.getSpareNum_();
            double oriUP = item.getOriUP_();

            StockData stockData = um.add(new StockData());
            stockData.setDate(tranH.getTBDate_());
            stockData.setPartCode(item.getPartCode_());
            stockData.setCwCode(item.getCWCode_());
            stockData.setStock(num);
            stockData.setOutNum(num * -1)
                    .setOutAmount((num - spareNum) * oriUP * -1);

            // 生成日志流水 FOR MRP
            stockLog.append(handle, tbNo, tranH.getTBDate_().toFastDate(), item.getPartCode_(), item.getCWCode_(), num, 0);
            // 保存领料数量以及缺货数到ordb
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(tranH.getTBDate_());
            data.setCwCode(item.getCWCode_());
            data.setPartCode(item.getPartCode_());
            data.setPickNum(num);
            data.setPlanNum(num);

            if (!Utils.isEmpty(item.getOrdNo_())) {
                UpdateMakeList uml = new UpdateMakeList(handle);
                uml.setOrdNo(item.getOrdNo_());
                if (enableMakelistbByIt) {
                    uml.update(item.getOrdIt_(), item.getPartCode_(), item.getNum_());
                } else {
                    uml.update(item.getPartCode_(), item.getNum_());
                }
            }

            if (!Utils.isEmpty(item.getProductCode_())) {
                UpdateDeptStock upDept = Application.getBean(handle, UpdateDeptStock.class);
                upDept.setTBDate(tranH.getTBDate_().toFastDate());
                upDept.setDeptCode(!scanQrCode ? tranH.getDeptCode_() : tranH.getDeptCode_().substring(0, 12));
                upDept.setPartCode(item.getProductCode_());
                upDept.setInNum(-1 * item.getMakeNum_());
                upDept.exec();
            }
            //更新工序累计入库数量
            if (scanQrCode && !Utils.isEmpty(item.getProductCode_()) && !Utils.isEmpty(item.getProcCode_())) {
                UpdateProcStock upProc = Application.getBean(handle, UpdateProcStock.class);
                upProc.setTBDate(tranH.getTBDate_());
                upProc.setDetpCode(tranH.getDeptCode_());
                upProc.setProcCode(item.getProcCode_());
                upProc.setPartCode(item.getProductCode_());
                upProc.setInNum(-1 * item.getMakeNum_());

                upProc.update();
            }
        }
        //批号管理修改
        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }

        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
            item.setSyncStatus_(0);
        });

        // Subtracts the total stored on the header at confirmation rather than recomputing it from
        // the rows.
        UpdateAmount(handle, tranH.getDeptCode_(), -1 * tranH.getTOriAmount_());  //更新部门(车间)累计入库金额

        // 向ERP上传生产领料退回单
        SyncERP sync = new SyncERP(handle);
        DataSet ds = new DataSet();
        ds.head().copyValues(entityH.dataSet().current());
        ds.appendDataSet(entityB.dataSet());
        // Unlike confirmation, the ERP upload here happens before the queued stock entries are
        // executed.
        sync.upload(dataOut, "TranAF", ds);

        um.execute();

        //检查此单是否跨月，是则服务里面执行[自动回算库存]
        if (tranH.getTBDate_().subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(handle);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("生产领料退回单跨月撤销库存回算" + tbNo);
            svr.exec();
        }
        //记录单据历史
        String tempStr = String.format("%s 撤消了已生效的生产领料退回单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Voids a document that was never confirmed; confirmed ones must be reverted first. Only MRP
     * entries are queued: pick gets +Num_ and plan gets +Num_ only for rows without an order,
     * undoing what append queued. Processes are put back to dispatched, work orders may lose their
     * return flag, and the lot records of the document are deleted.
     */
    private boolean UpdateStatus3(IHandle handle, EntityOne<Tranc2hEntity> entityH, EntityMany<Tranc2bEntity> entityB, String tbNo) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        DataValidateException.stopRun("您没有生产领料退回单作废权限，不允许作废！", !ps.isRecycle());

        Tranc2hEntity tranH = entityH.get();
        if (tranH.getStatus_().intValue() == -1)
            throw new WorkingException("不可以重复作废单据！");
        if (tranH.getFinal_())
            throw new WorkingException("您不可以直接作废已生效的单据！");

        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(tranH.getTBDate_().getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));

        Set<String> wkNos = new HashSet<>();
        Set<String> procCodes = new HashSet<>();
        for (Tranc2bEntity item : entityB) {
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(tranH.getTBDate_());
            data.setPartCode(item.getPartCode_());
            data.setCwCode(item.getCWCode_());
            data.setPickNum(item.getNum_());
            if (Utils.isEmpty(item.getOrdNo_()))
                data.setPlanNum(item.getNum_());
            if (!Utils.isEmpty(item.getWKNo_())) {
                wkNos.add(item.getWKNo_());
            }
            if (!Utils.isEmpty(item.getWKNo_()) && !Utils.isEmpty(item.getProcCode_())) {
                // The work order and process are joined with a backtick and split again below, so
                // neither part may contain a backtick.
                procCodes.add(item.getWKNo_() + "`" + item.getProcCode_());
            }
        }
        boolean scanQrCode = EnableScanWPQRCode.isOn(handle);
        //工序状态恢复为已派工
        if (procCodes.size() > 0 && scanQrCode) {
            for (String item : procCodes) {
                String[] arr = item.split("`");
                EntityOne.open(handle, WPProcDetailEntity.class, arr[0], arr[1]).update((obj) -> {
                    obj.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工);
                });
            }
        }

        um.execute();

        // The status must be -1 before the query below, because that query counts only headers
        // with status above -1 and would otherwise still find this document.
        entityH.update(item -> {
            item.setStatus_(-1);
            item.setSyncStatus_(0);
        });

        //工单已无其它有效退料单时，重置其退料标记
        if (wkNos.size() > 0) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select h.* from %s h", "TranC2H");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
            // Any header with status above -1 (draft, confirmed or awaiting workflow) that
            // references one of the work orders counts as still active. The flag is reset only
            // when none is found.
            query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).in("b.WKNo_", wkNos).gt("h.Status_", -1).build();
            query.add("group by h.TBNo_");
            query.open();
            if (query.eof()) {
                EntityMany<Workplan> entity = EntityMany.open(handle, Workplan.class, (Consumer<SqlWhere>) (where) -> where.in("TBNo_", wkNos));
                entity.updateAll(item -> item.setToBA_(0));
            }
        }
        //批号管理修改
        Application.getBean(handle, LotNo_AM.class).delete(handle, tbNo);

        //记录单据历史
        String tempStr = String.format("%s 作废了草稿状态的生产领料退回单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    //判断部门是否为委外部门
    private boolean isDepute(IHandle handle, String deptCode) throws WorkingException {
        EntityOne<DeptEntity> open = EntityOne.open(handle, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new WorkingException(String.format("部门代码%s不存在", deptCode)));
        return open.get().getDepute_();
    }

    /**
     * dataIn.head() must carry DeptCode_ and, without body-level warehouse control, a usable
     * WHCode_. Each record becomes a body row. The new document number is written back into the
     * head of the returned dataIn.
     */
    public DataSet append(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("部门不存在，请重新选择！", Utils.isEmpty(headIn.getString("DeptCode_")));
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = "";
            String corpCode=ObvoroCommon.getBelongCorpCode(handle);
            // With no belonging corporation code the number is built for the current corporation
            // only; otherwise that code is passed in and also stored as the cost corporation.
            if ("".equals(corpCode)) {
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.AM);
            } else {
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.AM,corpCode);
            }

            TWHControl whs = TWHControl.getWHControl(handle);

            //生成退料单H
            String tbNo1 = tbNo;
            // A freshly built number that already exists is rejected; otherwise orElseInsert
            // creates the header with draft defaults (status 0, not final).
            EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo)
                    .isPresentThrow(() -> new WorkingException(String.format("退料单号 %s 已存在！", tbNo1)));
            entityH.orElseInsert(item -> {
                item.setCostCorpNo_(corpCode);
                item.setTBNo_(tbNo1);
                item.setTB_(TBType.AM.name());
                item.setID_(Utils.newGuid());
                item.setDeptCode_(headIn.getString("DeptCode_"));
                item.setTBDate_(new FastDate());
                // New drafts default to CNY with rate 1 and zero totals; confirmation later writes
                // the real totals.
                item.setCurrency_("CNY");
                item.setExRate_(1.0);
                item.setTOriAmount_(0.0);
                item.setTax_(0.0);
                item.setStatus_(0);
                item.setFinal_(false);
                item.setPayType_(1);
                item.setCashAmount_(0.0);
                item.setWHCode_(headIn.getString("WHCode_"));
                if (whs.equals(TWHControl.whcNone)) {
                    item.setWHCode_("仓库");
                }
                item.setToCost_(false);
            });
            Tranc2hEntity tranc2hEntity = entityH.get();
            String whCode = tranc2hEntity.getWHCode_();
            DataValidateException.stopRun("仓别不允许为空", Utils.isEmpty(whCode));

            EntityMany<Tranc2bEntity> entityB = EntityMany.open(handle, Tranc2bEntity.class, tbNo);

            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(tranc2hEntity.getTBDate_().getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));

            //生成退料单B
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            dataIn.first();
            while (dataIn.fetch()) {
                String tmp;
                // With body-level warehouse control each row must supply CWCode_; otherwise every
                // row uses the header warehouse.
                if (whs == TWHControl.whcBody) {
                    tmp = dataIn.getString("CWCode_").trim();
                } else {
                    tmp = whCode;
                }
                DataValidateException.stopRun("单身仓别不允许为空", Utils.isEmpty(tmp));

                entityB.insert(item -> {
                    item.setCorpNo_(handle.getCorpNo());
                    item.setTBNo_(tbNo1);
                    item.setIt_(dataIn.getInt("It_"));
                    item.setPartCode_(dataIn.getString("PartCode_"));
                    item.setDesc_(dataIn.getString("Desc_"));
                    item.setSpec_(dataIn.getString("Spec_"));
                    item.setUnit_(dataIn.getString("Unit_"));
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setSpareNum_(dataIn.getDouble("SpareNum_"));
                    item.setCostUP_(dataIn.getDouble("CostUP_"));
                    item.setOriUP_(dataIn.getDouble("OriUP_"));
                    item.setOriAmount_(dataIn.getDouble("OriAmount_"));
                    item.setCurStock_(dataIn.getDouble("CurStock_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setFinal_(dataIn.getBoolean("Final_"));

                    item.setCWCode_(tmp);
                    // Order number and item are copied only when present, so rows without them
                    // keep the entity defaults.
                    if (dataIn.current().hasValue("OrdNo_")) {
                        item.setOrdNo_(dataIn.getString("OrdNo_"));
                    }
                    if (dataIn.current().hasValue("OrdIt_")) {
                        item.setOrdIt_(dataIn.getInt("OrdIt_"));
                    }

                    // A zero Rate1 means no second unit: rate 1 is stored and Num1_ copies Num_.
                    // Example: Rate1 0 and Num_ 8 give Rate1_ 1 and Num1_ 8.
                    if (dataIn.getDouble("Rate1") != 0) {
                        item.setRate1_(dataIn.getDouble("Rate1"));
                        item.setNum1_(dataIn.getDouble("Num1_"));
                    } else {
                        item.setRate1_(1.0);
                        item.setNum1_(dataIn.getDouble("Num_"));
                    }
                    item.setUpdateKey_(Utils.newGuid());
                });
                // 保存领料数量以及缺货数到ordb
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(tranc2hEntity.getTBDate_());
                data.setCwCode(tmp);
                data.setPartCode(dataIn.getString("PartCode_"));
                data.setPickNum(dataIn.getDouble("Num_") * -1);
                // 如果是現貨補領的話，就要扣 planNum
                if (Utils.isEmpty(dataIn.getString("OrdNo_"))) {
                    data.setPlanNum(dataIn.getDouble("Num_") * -1);
                }
            }
            um.execute();
            dataIn.head().setValue("TBNo_", tbNo); //将退料单号返回给客户
            tx.commit();
            return dataIn.setState(1);
        }
    }

    /**
     * Replaces a draft's header fields and body rows with the input, rejecting only status 1
     * headers. MRP figures are reconciled per It_ against the stored rows. Removed rows and rows
     * whose part changed are fully reversed, a changed part is booked as new, and an unchanged
     * part books only the quantity difference. Returns the saved header and body with storage
     * disabled.
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_").trim();
        DataValidateException.stopRun("部门不存在，请重新选择！", Utils.isEmpty(headIn.getString("DeptCode_")));
        DataValidateException.stopRun("调用错误，不能保存已生效的数据！", dataIn.head().getBoolean("Final_"));
        DataValidateException.stopRun(String.format("领料退回单号 %s 不允许为空！", tbNo), Utils.isEmpty(tbNo));
        try (Transaction tx = new Transaction(handle)) {
            TWHControl whs = TWHControl.getWHControl(handle);

            //生成退料单H
            EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo)
                    .isEmptyThrow(() -> new WorkingException(String.format("退料单号 %s 不存在！", tbNo)));
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", entityH.get().getStatus_() == 1);

            entityH.update(item -> {
                item.setID_(Utils.newGuid());
                item.setDeptCode_(headIn.getString("DeptCode_"));
                item.setTBDate_(headIn.getFastDate("TBDate_"));
                item.setWHCode_(headIn.getString("WHCode_"));
                if (whs.equals(TWHControl.whcNone)) {
                    item.setWHCode_("仓库");
                }
                item.setRemark_(headIn.getString("Remark_"));
                item.setManageNo_(headIn.getString("ManageNo_"));
            });
            Tranc2hEntity tranc2hEntity = entityH.get();
            String whCode = tranc2hEntity.getWHCode_();
            DataValidateException.stopRun("仓别不允许为空", Utils.isEmpty(whCode));

            EntityMany<Tranc2bEntity> entityB = EntityMany.open(handle, Tranc2bEntity.class, tbNo);

            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(tranc2hEntity.getTBDate_().getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));

            //冲回原单身的领料数量
            for (var item : entityB) {
                // 判断是否需要刪除；单序对应商品已变更时同样冲回原商品
                boolean found = dataIn.locate("It_", item.getIt_());
                if (!found || !item.getPartCode_().equals(dataIn.getString("PartCode_"))) {
                    // 刪除原先的数据
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(tranc2hEntity.getTBDate_());
                    data.setCwCode(item.getCWCode_());
                    data.setPartCode(item.getPartCode_());
                    data.setPickNum(item.getNum_());

                    if (Utils.isEmpty(item.getOrdNo_())) {
                        data.setPlanNum(item.getNum_());
                    }
                    // A row missing from the input needs only the reversal queued above.
                    if (!found) {
                        continue;
                    }
                    // 单序对应商品已变更，登记新商品
                    String newCwCode = whs == TWHControl.whcBody ? dataIn.getString("CWCode_").trim() : whCode;
                    MrpNumStockData data2 = um.add(new MrpNumStockData());
                    data2.setDate(tranc2hEntity.getTBDate_());
                    data2.setCwCode(newCwCode);
                    data2.setPartCode(dataIn.getString("PartCode_"));
                    data2.setPickNum(dataIn.getDouble("Num_") * -1);
                    if (Utils.isEmpty(dataIn.getString("OrdNo_"))) {
                        data2.setPlanNum(dataIn.getDouble("Num_") * -1);
                    }
                } else {
                    // Example: stored 10 and new 6 give +4, releasing four units from the draft's
                    // negative pick.
                    double num = item.getNum_() - dataIn.getDouble("Num_");
                    // 修改原先的数据
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(tranc2hEntity.getTBDate_());
                    data.setCwCode(item.getCWCode_());
                    data.setPartCode(item.getPartCode_());
                    data.setPickNum(num);
                    if (Utils.isEmpty(item.getOrdNo_())) {
                        data.setPlanNum(num);
                    }
                }
            }
            //删除传入数据中已不存在的单身记录
            entityB.deleteIf(d -> !dataIn.locate("It_", d.getIt_()));

            //生成退料单B
            DataSet dataSet2 = entityB.dataSet();
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            dataIn.first();
            while (dataIn.fetch()) {
                String tmp;
                if (whs == TWHControl.whcBody) {
                    tmp = dataIn.getString("CWCode_").trim();
                } else {
                    tmp = whCode;
                }
                DataValidateException.stopRun("单身仓别不允许为空", Utils.isEmpty(tmp));

                // Only rows with an It_ not yet stored get a new MRP entry here; rows whose part
                // changed were already booked in the loop above.
                if (!dataSet2.locate("It_", dataIn.getInt("It_"))) {
                    MrpNumStockData data3 = um.add(new MrpNumStockData());
                    data3.setDate(tranc2hEntity.getTBDate_());
                    data3.setPartCode(dataIn.getString("PartCode_"));
                    data3.setCwCode(tmp);
                    data3.setPickNum(dataIn.getDouble("Num_") * -1);
                    if (Utils.isEmpty(dataIn.getString("OrdNo_"))) {
                        data3.setPlanNum(dataIn.getDouble("Num_") * -1);
                    }

                    entityB.insert(item -> {
                        item.setTBNo_(tbNo);
                        item.setIt_(dataIn.getInt("It_"));

                        item.setPartCode_(dataIn.getString("PartCode_"));
                        item.setDesc_(dataIn.getString("Desc_"));
                        item.setSpec_(dataIn.getString("Spec_"));
                        item.setUnit_(dataIn.getString("Unit_"));
                        item.setNum_(dataIn.getDouble("Num_"));
                        item.setSpareNum_(dataIn.getDouble("SpareNum_"));
                        item.setCostUP_(dataIn.getDouble("CostUP_"));
                        item.setOriUP_(dataIn.getDouble("OriUP_"));
                        item.setOriAmount_(dataIn.getDouble("OriAmount_"));
                        item.setCurStock_(dataIn.getDouble("CurStock_"));
                        item.setRemark_(dataIn.getString("Remark_"));
                        item.setFinal_(dataIn.getBoolean("Final_"));

                        if (dataIn.current().hasValue("LotNo_")) {
                            item.setLotNo_(dataIn.getString("LotNo_"));
                        }
                        if (dataIn.current().hasValue("OrdNo_")) {
                            item.setOrdNo_(dataIn.getString("OrdNo_"));
                        }
                        if (dataIn.current().hasValue("OrdIt_")) {
                            item.setOrdIt_(dataIn.getInt("OrdIt_"));
                        }
                        if (dataIn.current().hasValue("AxleNum_")) {
                            item.setAxleNum_(dataIn.getDouble("AxleNum_"));
                        }
                        if (dataIn.current().hasValue("SingleWeight_")) {
                            item.setSingleWeight_(dataIn.getDouble("SingleWeight_"));
                        }
                        if (dataIn.current().hasValue("SingleLength_")) {
                            item.setSingleLength_(dataIn.getDouble("SingleLength_"));
                        }
                        if (dataIn.current().hasValue("WKNo_")) {
                            item.setWKNo_(dataIn.getString("WKNo_"));
                        }
                        if (dataIn.getDouble("Rate1") != 0) {
                            item.setRate1_(dataIn.getDouble("Rate1"));
                            item.setNum1_(dataIn.getDouble("Num1_"));
                        } else {
                            item.setRate1_(1.0);
                            item.setNum1_(dataIn.getDouble("Num_"));
                        }

                        //取当前仓库库存余额
                        String partCode = item.getPartCode_();
                        double stockNum = 0;
                        if (EnableWHManage.isOn(handle)) //启用了仓库管理模式
                        {
                            stockNum = GetStockDetail.getStockNum(handle, partCode, tmp);
                        } else {
                            stockNum = GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode);
                        }

                        item.setCWCode_(tmp);
                        item.setCurStock_(stockNum);
                    });
                } else {
                    // updateAll visits every stored row but changes only the one whose It_ matches
                    // the current input record.
                    entityB.updateAll(item -> {
                        if (dataIn.getInt("It_") == item.getIt_()) {
                            item.setIt_(dataIn.getInt("It_"));

                            item.setPartCode_(dataIn.getString("PartCode_"));
                            item.setDesc_(dataIn.getString("Desc_"));
                            item.setSpec_(dataIn.getString("Spec_"));
                            item.setUnit_(dataIn.getString("Unit_"));
                            item.setNum_(dataIn.getDouble("Num_"));
                            item.setSpareNum_(dataIn.getDouble("SpareNum_"));
                            item.setCostUP_(dataIn.getDouble("CostUP_"));
                            item.setOriUP_(dataIn.getDouble("OriUP_"));
                            item.setOriAmount_(dataIn.getDouble("OriAmount_"));
                            item.setCurStock_(dataIn.getDouble("CurStock_"));
                            item.setRemark_(dataIn.getString("Remark_"));
                            item.setFinal_(dataIn.getBoolean("Final_"));

                            if (dataIn.current().hasValue("LotNo_")) {
                                item.setLotNo_(dataIn.getString("LotNo_"));
                            }

                            if (dataIn.current().hasValue("OrdNo_")) {
                                item.setOrdNo_(dataIn.getString("OrdNo_"));
                            }

                            if (dataIn.current().hasValue("OrdIt_")) {
                                item.setOrdIt_(dataIn.getInt("OrdIt_"));
                            }

                            if (dataIn.current().hasValue("AxleNum_")) {
                                item.setAxleNum_(dataIn.getDouble("AxleNum_"));
                            }
                            if (dataIn.current().hasValue("SingleWeight_")) {
                                item.setSingleWeight_(dataIn.getDouble("SingleWeight_"));
                            }
                            if (dataIn.current().hasValue("SingleLength_")) {
                                item.setSingleLength_(dataIn.getDouble("SingleLength_"));
                            }
                            if (dataIn.current().hasValue("WKNo_")) {
                                item.setWKNo_(dataIn.getString("WKNo_"));
                            }

                            if (dataIn.getDouble("Rate1") != 0) {
                                item.setRate1_(dataIn.getDouble("Rate1"));
                                item.setNum1_(dataIn.getDouble("Num1_"));
                            } else {
                                item.setRate1_(1.0);
                                item.setNum1_(dataIn.getDouble("Num_"));
                            }

                            //取当前仓库库存余额
                            if (!item.getCWCode_().equals(tmp)) {
                                String partCode = item.getPartCode_();
                                double stockNum = 0;
                                if (EnableWHManage.isOn(handle)) //启用了仓库管理模式
                                {
                                    stockNum = GetStockDetail.getStockNum(handle, partCode, tmp);
                                } else {
                                    stockNum = GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode);
                                }

                                item.setCWCode_(tmp);
                                item.setCurStock_(stockNum);
                            }
                        }
                    });
                }
            }
            um.execute();
            DataSet ds = new DataSet();
            ds.head().copyValues(entityH.dataSet().current());
            ds.appendDataSet(entityB.dataSet());
            tx.commit();
            return ds.setState(1).disableStorage();
        }
    }

    /**
     * Deletes one body row by downloading the current document through the TAppTranBA service and
     * dropping the record whose It_ matches. The rest are renumbered and modify saves the result,
     * so modify's checks and MRP reconciliation apply. The transaction is committed only when
     * modify reports a positive state.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            String it = headIn.getString("It_");
            String tbNo = headIn.getString("TBNo_");

            DataValidateException.stopRun("生产领料退回单单序不允许为空！", Utils.isEmpty(it));

            ServiceSign svr = ManufactureServices.TAppTranBA.download.callLocal(handle, DataRow.of("TBNo_", tbNo));
            DataSet dataOut = svr.dataOut();
            dataOut.first();
            while (dataOut.fetch()) {
                if (dataOut.locate("It_", it)) {
                    dataOut.delete();
                }
            }

            dataOut.first();
            while (dataOut.fetch()) {
                // Renumbers by record position: with rows 1, 2, 3 and row 2 removed, the remaining
                // rows become 1 and 2, and modify then matches stored rows by these new numbers.
                dataOut.setValue("It_", dataOut.recNo());
            }

            DataSet status = modify(handle, dataOut);
            boolean result = status.state() > 0;

            if (result) {
                tx.commit();
            }
            return new DataSet().setState(1);
        }
    }

    /**
     * Resets the workflow records for the document, then puts the header back to draft. Fails when
     * TBNo_ is empty, the header does not exist or it is already confirmed. No transaction is
     * opened here.
     */
    public DataSet updateFlowH_B(IHandle handle, DataRow dataIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = dataIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        if (entityH.get().getStatus_() == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        entityH.update(item -> item.setStatus_(0));
        return new DataSet().setState(1);
    }

    /**
     * Plugin hook called during confirmation with the open query of confirmed issue rows (TBNo_,
     * Num_) for a returned part and order; throwing DataException stops confirmation.
     */
    public interface SvrTranAM_UpdateStatus1Impl extends PluginsImpl {
        void UpdateStatus1_attachValidate(MysqlQuery ds) throws DataException;
    }
}
