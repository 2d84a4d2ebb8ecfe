/*
 * Records materials being returned from work orders onto an existing draft material bill: for each
 * input row with a WKNo_ and BackNum_, the returned quantity is added to the work plan and to the
 * matching order line, and the product's BOM is exploded for that quantity. The resulting part
 * lines are merged into or appended to the bill body, and each BOM row queues a negative pick
 * quantity in a shared UpdateManager. execute owns the transaction, the bill store and the
 * UpdateManager; appendBA runs once per input row against them, and only after every row succeeds
 * are stock updates run, the bill saved and the transaction committed.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.manufacture.make.TranMKStore;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;

@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-12-15")
public class TAppTranBA_WKToBackBA implements IService, IHandle {
    /**
     * Set through setSession before execute runs; getCorpNo and the other handle lookups depend on
     * it.
     */
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * Head must carry BANo_, the draft bill to extend; ProcCode_ and ProcName_ apply to every
     * input row, and each body row needs WKNo_ and a non-zero BackNum_.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("领料单号不能为空！", !headIn.hasValue("BANo_"));
        String baNo = headIn.getString("BANo_");
        String procCode = headIn.getString("ProcCode_");
        String procName = headIn.getString("ProcName_");
        // Both corp options are read once here and passed into every appendBA call, so all rows of
        // one request use the same setting.
        boolean cwCtrl = EnableTranDetailCW.isOn(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        // Plan, order and bill changes for all rows share this transaction, so nothing is
        // committed unless every row passes validation.
        try (Transaction tx = new Transaction(this)) {
            // 读取原单数据
            TranBAStore store = TBFactory.getBean(this, TBType.BA);
            store.open(baNo);
            // 不是草稿状态提示错误
            if (store.getQuery(0).getInt("Status_") != 0) {
                throw new WorkingException(String.format("当前领料单 %s 不是草稿状态，不允许进行此操作！", baNo));
            }
            UpdateManager um = new UpdateManager(this);
            // Stock postings are booked into the month of the bill's TBDate_, not the current
            // date.
            um.setBookMonth(store.getQuery(0).getFastDate("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
            StringBuffer msg = new StringBuffer();
            // Each row calls appendBA with the same store and UpdateManager, so lines and queued
            // stock changes accumulate across rows.
            for (dataIn.first(); dataIn.fetch(); ) {
                String workNo = dataIn.getString("WKNo_");
                double backNum = dataIn.getDouble("BackNum_");

                DataValidateException.stopRun("派工单号不允许为空！", "".equals(workNo));
                // Only zero is rejected here; the over-return limit is checked later against the
                // work plan.
                DataValidateException.stopRun("退料数量不允许为0！", backNum == 0);

                appendBA(store, um, workNo, procCode, procName, backNum, msg, cwCtrl, enableMakelistbByIt);
            }
            DataSet dataOut = new DataSet();
            if (msg != null)
                dataOut.head().setValue("MsgInfo", msg.toString());

            // Queued stock changes are applied first, then the bill store is saved, then the
            // transaction commits.
            um.execute();
            store.save();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Handles one returned work order: updates the returned totals, explodes the BOM for backNum,
     * filters by process, then merges the parts into the bill and queues stock changes, throwing
     * on any missing record.
     */
    private void appendBA(TranBAStore store, UpdateManager um, String workNo, String procCode,
                          String procName, double backNum, StringBuffer msg, boolean cwCtrl, boolean enableMakelistbByIt)
            throws PartNotFindException, DataValidateException, ServiceExecuteException {
        //根据派工单号，反写派工单与订单退料数量
        BuildQuery planQuery = new BuildQuery(this);
        planQuery.byField("CorpNo_", this.getCorpNo());
        planQuery.byField("TBNo_", workNo);
        planQuery.add("select * from %s", "WorkPlan");
        // Reads the work plan row by company and work order number; an empty result stops the
        // request.
        MysqlQuery dsPlan = planQuery.open();
        DataValidateException.stopRun("没有找到派工单号：" + workNo, dsPlan.eof());
        // The running return total may not exceed the planned quantity: Num_ 10 with BackNum_ 6
        // already returned allows at most 4 more, so a request of 5 (11 > 10) is rejected.
        if (dsPlan.getDouble("BackNum_") + backNum > dsPlan.getDouble("Num_")) {
            throw new DataValidateException("退料数量不允许大于派工数量！");
        }
        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");
        // Loads the order the work plan belongs to so the returned quantity can also be added to
        // its line OrdIt_.
        TranMKStore storeMK = TBFactory.getBean(this, TBType.MK);
        storeMK.open(ordNo);
        MysqlQuery cdsOrdH = storeMK.getQuery(0);
        MysqlQuery cdsOrdB = storeMK.getQuery(1);
        DataValidateException.stopRun("派工单对应订单不存在！", cdsOrdH.eof());

        if (!cdsOrdB.locate("It_", ordIt))
            throw new DataValidateException("订序不存在！");
        cdsOrdB.edit();
        cdsOrdB.setValue("BackNum_", cdsOrdB.getDouble("BackNum_") + backNum);
        cdsOrdB.post();
        // The order store is saved here, before any later check in this method can throw.
        storeMK.save();

        //修改派工单表
        dsPlan.edit();
        // The plan's BackNum_ grows by the same amount as the order line, keeping both totals in
        // step.
        dsPlan.setValue("BackNum_", dsPlan.getDouble("BackNum_") + backNum);
        dsPlan.post();

        //只有ERP的BOM表中才检验是否存在，对应生成的领料单号才会被允许保存
        BuildQuery makeQuery = new BuildQuery(this);
        makeQuery.byField("CorpNo_", this.getCorpNo());
        makeQuery.byField("OrdNo_", ordNo);
        makeQuery.add("select * from %s ", "MakeListB");
        MysqlQuery dsMake = makeQuery.open();
        // Only for this one company number, an order with no MakeListB rows is refused.
        if (dsMake.eof() && "131001".equals(this.getCorpNo())) {
            throw new DataValidateException(String.format("该订单 %s 还未导入BOM表，请先在采购计划中导入！", ordNo));
        }

        //获取对应订单的下单信息
        BuildQuery ordQuery = new BuildQuery(this);
        ordQuery.byField("h.CorpNo_", this.getCorpNo());
        ordQuery.byField("h.Final_", 1);
        ordQuery.byField("b.TBNo_", ordNo);
        ordQuery.byField("b.It_", ordIt);
        ordQuery.add("select h.CorpNo_,h.TBDate_,h.CusCode_,h.ManageNo_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_");
        ordQuery.add("from %s h", "OrdH");
        ordQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        // Joins order head and body on company and number, restricted to Final_ 1 heads; exactly
        // one row is required, so zero rows or more than one row both throw.
        MysqlQuery dsOrdB = ordQuery.open();
        if (dsOrdB.eof())
            throw new DataValidateException(String.format("没有找到指定的订单号: %s-%s", ordNo, ordIt));
        if (dsOrdB.size() > 1)
            throw new DataValidateException(String.format("订单%s序号%s重复！", ordNo, ordIt));

        //收集订单的摘要信息后面用，需要检查是否已经存在，已经存在则跳过
        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
        String manageNo = dsOrdB.getString("ManageNo_");
        // The BOM is exploded for the returned quantity (makeNum = backNum), so each row's Num_ is
        // the part amount for that return; an empty result throws.
        DataSet dsDetail = PdmServices.SvrExportBOM.execute
                .callLocal(this, DataRow.of(
                        "product", dsOrdB.getString("PartCode_"),
                        "makeNum", backNum,
                        "cusCode", dsOrdB.getString("CusCode_")))
                .getDataOutElseThrow();
        if (dsDetail.size() == 0)
            throw new DataValidateException(String.format("此产品【%s】BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！", descSpec));

        //若有输入目标工序，这里过滤掉其他工序
        if (!"".equals(procCode)) {
            // delete already leaves the cursor on the row that followed, so next() runs only when
            // a row is kept.
            dsDetail.first();
            while (!dsDetail.eof()) {
                if (!procCode.equals(dsDetail.getString("ProcCode_"))) {
                    dsDetail.delete();
                } else {
                    dsDetail.next();
                }
            }
        }

        //正式开始生成领料单
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);
        //1、领料单头，备注中自动加上订单摘要，重复则不再加
        BatchCache<CusInfoEntity> cusInfoCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cusInfoCache.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_"));
        cdsTranH.edit();
        //备注中自动加上订单摘要，重复则不再加
        if (!cdsTranH.getString("Remark_").contains(descSpec + "," + cusName))
            cdsTranH.setValue("Remark_", cdsTranH.getString("Remark_") + "," + descSpec + "," + cusName);
        //截取长度
        if (cdsTranH.getString("Remark_").length() > 60)
            cdsTranH.setValue("Remark_", Utils.copy(cdsTranH.getString("Remark_"), 1, 57) + "...");
        //复制订单的“内部编号”到领料单
        if ("184006".equals(this.getCorpNo()) || "184022".equals(this.getCorpNo())
                || "184009".equals(this.getCorpNo()) || "194005".equals(this.getCorpNo())
                || "204015".equals(this.getCorpNo()) || "204017".equals(this.getCorpNo())
                || "214007".equals(this.getCorpNo()) || "224026".equals(this.getCorpNo())) {
            cdsTranH.setValue("ManageNo_", manageNo);
        }
        cdsTranH.post();

        //2、BOM表中的行转到领料单
        GetPartInfo partInfo = new GetPartInfo(this);
        for (DataRow row : dsDetail) {
            partInfo.prepare(row.getString("PartCode_"));
        }
        // Header warehouse used for new lines when per-line warehouse control is off.
        String cwCode = cdsTranH.getString("WHCode_");
        for (DataRow row : dsDetail) {
            String partCode = row.getString("PartCode_");
            double num = row.getDouble("Num_");
            // For these two company numbers the BOM quantity is passed through Utils.ceil.
            if ("204020".equals(this.getCorpNo()) || "204017".equals(this.getCorpNo())) {
                num = Utils.ceil(row.getDouble("Num_"));
            }
            if ("214007".equals(this.getCorpNo()) && "半成品".equals(row.getString("Class1_"))) {
                // The int cast drops the fraction, so 2.7 becomes 2.
                num = (int) row.getDouble("Num_");
            }
            //1、若有相同零件编号，则合并数量；2、新增一行明细行
            boolean isLocate = enableMakelistbByIt ?
                    cdsTranB.locate("PartCode_;OrdNo_;OrdIt_", partCode, ordNo, ordIt) : //引用请购按订序分开
                    cdsTranB.locate("PartCode_;OrdNo_", partCode, ordNo);                //引用请购不按订序分开
            // Merging adds to the existing quantity, e.g. 5 plus 3 gives 8, and refreshes stock
            // and amount from the merged total.
            if (isLocate) { //合并
                cdsTranB.edit();
                cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + num);
                cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
                cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
            } else {  //新增一行
                // appendBody adds a new body row to the store before its fields are filled.
                store.appendBody();
                cdsTranB.edit();
                cdsTranB.setValue("PartCode_", partCode);
                cdsTranB.setValue("Num_", num);
                if (cwCtrl) {
                    cdsTranB.setValue("CWCode_", row.getString("CWCode_"));
                } else {
                    cdsTranB.setValue("CWCode_", cwCode);
                }
                PartinfoEntity part = partInfo.lookup(partCode);
                cdsTranB.setValue("Desc_", part.getDesc_());
                cdsTranB.setValue("Spec_", part.getSpec_());
                cdsTranB.setValue("Unit_", part.getUnit_());
                // A BoxNum_ of 0 is stored as 1 so the Num1_ division below never divides by zero.
                cdsTranB.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
                cdsTranB.setValue("CostUP_", part.getCostUP_());
                cdsTranB.setValue("OriUP_", part.getInUP_());
                cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
                cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
                cdsTranB.setValue("OrdNo_", ordNo);
                cdsTranB.setValue("OrdIt_", ordIt);
                cdsTranB.setValue("Remark_", row.getString("Remark_"));
                //复制订单的“描述、规格”到领料单备注
                if ("194005".equals(this.getCorpNo())) {
                    cdsTranB.setValue("Remark_", descSpec);
                }
                cdsTranB.setValue("WKNo_", workNo);
            }
            // Quantity in the secondary unit: Num_ 24 with Rate1_ 12 gives Num1_ 2.
            cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
            cdsTranB.post();
            // One stock change is queued per BOM row, and um.execute in execute applies them all.
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            // The pick is negated for a return: 4 returned is queued as -4, using this row's
            // quantity rather than the merged line total.
            data.setPickNum(num * -1);
        }
    }
}
