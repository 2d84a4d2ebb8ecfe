package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.entity.BomProcessEntity;

@Component
@Scope("prototype")
@Description(value = "领料单")
@LastModified(main = "李明", name = "李明", date = "2024-04-24")
public class TAppTranBA extends CustomService {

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
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("领料单号不允许为空！", "".equals(tbNo));

        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun("订单号不允许为空！", "".equals(ordNo));
        String procCode = headIn.getString("ProcCode_");
        DataSet dataIn = this.dataIn();
        // A separate bean is used so that writing the order number into its TBNo_ does not
        // overwrite this call's requisition number, which is still needed for store.open.
        TAppTranBA obj = (TAppTranBA) Application.getBean(this, TAppTranBA.class);
        obj.dataIn().head().setValue("TBNo_", ordNo);
        obj.dataIn().head().setValue("ProcCode_", procCode);
        obj.searchODBoml1();
        DataSet dataSet = obj.dataOut();
        // When the caller sends body rows, only parts listed there are kept; with no rows, every
        // expanded part is appended.
        if (!dataIn.eof()) {
            while (dataSet.fetch()) {
                // Rows whose part code is absent from the input are removed from the expanded
                // result before any quantities are merged.
                if (!dataIn.locate("PartCode_", dataSet.getString("PartCode_"))) {
                    dataSet.delete();
                }
            }
        }

        TranBAStore store = (TranBAStore) TBFactory.getBean(this, TBType.BA);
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
        // Falls back to the customer code when no short name is cached for it.
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOD.getString("CusCode_"));

        dsH.edit();
        // Appends the order's products and customer name to the existing remark, comma separated,
        // so repeated appends keep growing the text.
        dsH.setValue("Remark_", dsH.getString("Remark_") + "," + getProducts(ordNo) + "," + cusName);
        // Caps the remark at 60 characters: a 75-character remark keeps its first 57 characters
        // plus "...", giving 60.
        if (dsH.getString("Remark_").length() > 60)
            dsH.setValue("Remark_", Utils.copy(dsH.getString("Remark_"), 1, 57) + "...");
        // An order with an empty management number uses the order number itself.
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
            // With the per-item option on, the same part from different order lines stays on
            // separate rows; otherwise all lines of one part merge into one row.
            if (enableMakelistbByIt)
                isLocate = dsB.locate("PartCode_;OrdNo_;OrdIt_", dataSet.getString("PartCode_"), ordNo, dataSet.getInt("OrdIt_"));
            else
                isLocate = dsB.locate("PartCode_;OrdNo_", dataSet.getString("PartCode_"), ordNo);
            //产品代码重复累加
            if (isLocate) {
                dsB.edit();
                // A matched row keeps its original warehouse, price and rate; only the quantity
                // grows.
                dsB.setValue("Num_", dsB.getDouble("Num_") + num);
            } else {
                store.appendBody();
                // appendBody adds the new row; edit is called so the following setValue calls are
                // written into it.
                dsB.edit();
                dsB.setValue("PartCode_", dataSet.getString("PartCode_"));
                dsB.setValue("Num_", num);
                // Without per-detail warehouse control every new line takes the header warehouse.
                if (!cwctrl)
                    dsB.setValue("CWCode_", dsH.getString("WHCode_"));
                else
                    dsB.setValue("CWCode_", dataSet.getString("CWCode_"));
                dsB.setValue("Desc_", dataSet.getString("Desc_"));
                dsB.setValue("Spec_", dataSet.getString("Spec_"));
                dsB.setValue("Unit_", dataSet.getString("Unit_"));
                // A box count of 0 becomes rate 1, so the division below never divides by zero.
                dsB.setValue("Rate1_", dataSet.getDouble("BoxNum_") == 0 ? 1 : dataSet.getDouble("BoxNum_"));
                dsB.setValue("CostUP_", dataSet.getDouble("CostUP_"));
                dsB.setValue("OriUP_", dataSet.getDouble("InUP_"));
                dsB.setValue("CurStock_", dataSet.getDouble("Stock_"));
                dsB.setValue("OrdNo_", ordNo);
                dsB.setValue("OrdIt_", dataSet.getInt("OrdIt_"));
            }
            // Recomputed for both new and merged rows: Num_ 24 with Rate1_ 12 gives Num1_ 2.
            dsB.setValue("Num1_", dsB.getDouble("Num_") / dsB.getDouble("Rate1_"));
            // Amount is rounded to two decimals, e.g. 3.333 x 3 = 9.999 becomes 10.00.
            dsB.setValue("OriAmount_", Utils.roundTo(dsB.getDouble("OriUP_") * dsB.getDouble("Num_"), -2));
            dsB.post();
        }
        // Header and body changes are only persisted here; an exception earlier leaves nothing
        // saved.
        store.save();
        return true;
    }

    //查询并展开销售单
    public boolean searchODBoml1() throws DataValidateException {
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
            // dsBom is handed in so expendBom can reuse one query object across all order lines.
            DataSet dataSet = expendBom(partCode, makeNum, headIn, dsBom);

            while (dataSet.fetch()) {
                boolean isNotLocate = false;
                // Key choice mirrors appendByOD so both methods merge rows the same way.
                if (enableMakelistbByIt)
                    isNotLocate = !dataOut.locate("PartCode_;OrdIt_", dataSet.getString("PartCode_"), ordIt);
                else
                    isNotLocate = !dataOut.locate("PartCode_", dataSet.getString("PartCode_"));
                if (isNotLocate) {
                    dataOut.append();
                    dataOut.setValue("PartCode_", dataSet.getString("PartCode_"));
                    dataOut.setValue("ProcCode_", dataSet.getString("ProcCode_"));
                    String procCode = dataSet.getString("ProcCode_");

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
        // If the requisition does not exist, the header stays empty but body rows are still
        // queried.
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
                // Line numbers are renumbered 1, 2, 3 in output order rather than copied from the
                // source.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("OrdNo_", cdsTmp.getString("OrdNo_"));
                cdsTranB.setValue("OrdIt_", cdsTmp.getString("OrdIt_"));

                //取子表备注字段
                cdsTranB.setValue("Remark_", cdsTmp.getString("Remark_"));

                //根据物料查询相关数据
                setProductInfo(cdsTranB, cdsTmp.getString("PartCode_"), cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"), ds, cdsTmp.getDouble("Num_"));
            }
            // Posted for both new and skipped rows; for a duplicate this posts the previously
            // located row unchanged.
            cdsTranB.post();
        }
        return true;
    }

    /**
     * Refreshes the workflow state, then forces the requisition back to draft status 0 unless it
     * has already taken effect.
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
        // Status 1 means effective; such a document must not be reverted, so the caller is told to
        // reload the page.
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

    /**
     * Builds a production material sheet for the dispatch orders listed in WKNos_, belonging to
     * one management number.
     */
    public boolean getWPData() throws DataValidateException, ServiceExecuteException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String manageNo = headIn.getString("ManageNo_");
        // Empty management number stops the call, with an empty message.
        DataValidateException.stopRun("", Utils.isEmpty(manageNo));
        String tbNos = headIn.getString("WKNos_");
        DataValidateException.stopRun("派工单号不允许为空！", "".equals(tbNos));

        // WKNos_ is a comma-separated list; each entry becomes one value in the TBNo_ range
        // filter.
        String[] items = tbNos.split(",");
        List<String> tbNo = new ArrayList<>(Arrays.asList(items));

        BuildQuery qOrd = new BuildQuery(this);
        qOrd.byField("h.CorpNo_", getCorpNo());
        qOrd.byField("h.ManageNo_", manageNo);
        qOrd.byField("h.TB_", TBType.OD.name());
        qOrd.add("select b.Desc_,b.Spec_,b.Num_,b.PartCode_ from %s h", "OrdH");
        qOrd.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        MysqlQuery ds = qOrd.openReadonly();
        if (ds.eof()) {
            throw new DataQueryException(String.format("管理编号 %s 不存在对应的销售订单", manageNo));
        }
        // The header describes only the first order line found for the management number; its part
        // also drives the BOM lookup below.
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
        MysqlQuery cdsTmp = qBom.openReadonly();

        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", this.getCorpNo());
        f.byRange("p.TBNo_", tbNo.toArray(new String[0]));
        f.add("select p.*,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,ps.Stock_ from %s p", "WorkPlan");
        f.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_", "OrdB");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        f.setOrderText("order by p.TBDate_,p.OrdNo_,p.OrdIt_");
        DataSet dataOut = f.openReadonly();
        Map<String, Double> mapMaterial = new HashMap<>();
        Map<String, Double> mapTonerNo = new HashMap<>();
        while (dataOut.fetch()) {
            if (cdsTmp.locate("PartCode_", dataOut.getString("PartCode_"))) {
                // When the part appears in the BOM, its BOM quantity replaces the plan's quantity.
                dataOut.setValue("Num_", cdsTmp.getDouble("AssNum_"));
            }
            this.setBomL1(ds, dataOut.current());
            // Weight is taken as grams per unit: 500 units at 20 g gives 10000 / 1000 = 10.0 KG.
            dataOut.setValue("UseMaterial", Utils.formatFloat("#.#", (dataOut.getDouble("MakeNum_") * dataOut.getDouble("MaterialWeight") / 1000)));
            // Same product divided by 25000: 500 units at 20 g gives 0.4 portions.
            dataOut.setValue("AssNum", Utils.formatFloat("#.#", (dataOut.getDouble("MakeNum_") * dataOut.getDouble("MaterialWeight") / 25000)));
            dataOut.setValue("It", dataOut.recNo());

            // Material usage is summed per material description; the formatted one-decimal value
            // is what gets added, so totals carry rounding per row.
            if (mapMaterial.containsKey(dataOut.getString("MaterialDesc"))) {
                mapMaterial.put(dataOut.getString("MaterialDesc"), mapMaterial.get(dataOut.getString("MaterialDesc")) + dataOut.getDouble("UseMaterial"));
            } else {
                mapMaterial.put(dataOut.getString("MaterialDesc"), dataOut.getDouble("UseMaterial"));
            }

            // Rows without a toner number are left out of the toner totals.
            if (!Utils.isEmpty(dataOut.getString("TonerNo"))) {
                if (mapTonerNo.containsKey(dataOut.getString("TonerNo"))) {
                    mapTonerNo.put(dataOut.getString("TonerNo"), mapTonerNo.get(dataOut.getString("TonerNo")) + dataOut.getDouble("AssNum"));
                } else {
                    mapTonerNo.put(dataOut.getString("TonerNo"), dataOut.getDouble("AssNum"));
                }
            }
        }

        StringBuilder materials = new StringBuilder();
        // HashMap order is not fixed, so the order of materials in the summary text can vary
        // between runs.
        for (String material : mapMaterial.keySet()) {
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
}
