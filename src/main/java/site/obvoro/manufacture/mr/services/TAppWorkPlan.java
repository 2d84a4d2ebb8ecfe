/*
 * Builds data for the work plan (dispatch) service: detail and print views of work plans, and an
 * analysis of manufacturing orders against part stock. Each public method takes the caller's
 * handle and input, filters every query by the handle's corporation number, and returns a DataSet
 * with its state set for the caller. The print and detail methods combine work plan, order head
 * and item, part, BOM and process tables, then add department, user and customer names from batch
 * caches. The analysis methods work as a chain: searchODPlanAnalysis lists open orders,
 * executeODPlanAnalysis recomputes available and cumulative needed amounts on their material lines
 * and flags short orders, odPlanAnalysisDetail shows those amounts, and updateODOweStatus sets the
 * flag by hand.
 */
package site.obvoro.manufacture.mr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.core.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.entity.Partstock;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.manufacture.entity.TechnologicalProcessEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.WorkStepEntity;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;

@LastModified(name = "李华", date = "2024-01-09")
@WebService(describe = "生产计划管理")
public class TAppWorkPlan implements IService {

    /**
     * Returns the head and body rows of one work plan; the body shape depends on the corporation,
     * and the head gains extra fields when scan QR codes are enabled or the StdCommon customer
     * check holds.
     */
    @WebMethod(value = "获取生产派工明细")
    public DataSet getWorkPlanDetail(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        // Stops with a validation error before any query when the head has no TBNo_.
        DataValidateException.stopRun("派工单号不允许为空！", !headIn.hasValue("TBNo_"));

        String tbNo = headIn.getString("TBNo_");
        // Keeps only the text before the first backtick, so "WK1`2" becomes "WK1";
        // getBatchPrintData and getPrintData trim their numbers the same way.
        if (tbNo.contains("`")) {
            tbNo = tbNo.split("`")[0];
        }

        // OrdNo_ and OrdIt_ only narrow the match when the caller sends them; the join keeps only
        // order items with Final_ = 1, so a plan whose item is not final returns no rows.
        BuildQuery f = new BuildQuery(handle);
        f.byField("P.CorpNo_", handle.getCorpNo());
        f.byField("P.TBNo_", tbNo);
        if (headIn.exists("OrdNo_"))
            f.byField("P.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.exists("OrdIt_"))
            f.byField("P.OrdIt_", headIn.getInt("OrdIt_"));
        f.add("select P.OrdNo_,P.OrdIt_,P.It_,P.DeptCode_,OB.MakeNum_,P.Num_ as PlanNum_,");
        f.add("P.TBNo_,P.TBDate_,P.Remark_,OB.PartCode_,OB.Desc_,OB.Spec_,OB.Unit_,OB.TBNo_,OH.ManageNo_, ");
        f.add("OH.SalesCode_,OH.CusOrdNo_,OH.OutDate_");
        // For corporation 194005 the part remark is also selected, as PRemark, which needs the
        // extra PartInfo join added further down.
        if ("194005".equals(handle.getCorpNo()))
            f.add(",pi.Remark_ as PRemark");
        f.add("from %s P inner join %s OB ", "WorkPlan", "OrdB");
        f.add("on P.CorpNo_=OB.CorpNo_ and P.OrdNo_=OB.TBNo_ ");
        f.add("and P.OrdIt_=OB.It_ and OB.Final_=1 ");
        f.add("inner join %s OH on OB.CorpNo_=OH.CorpNo_ and OB.TBNo_=OH.TBNo_ ", "OrdH");
        if ("194005".equals(handle.getCorpNo()))
            f.add("inner join %s pi on pi.CorpNo_=OB.CorpNo_ and pi.Code_=OB.PartCode_", "PartInfo");
        f.open();

        // 批次加载数据
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // Results are written here, not into the query's own DataSet; the head comes from the
        // first plan row.
        DataSet dataOut = new DataSet();
        var app = new ReportOptions(handle);
        // With no matching plan the head stays empty, but the code below still runs on the empty
        // query and returns a DataSet with state 1.
        if (!f.dataSet().eof()) {
            dataOut.head().setValue("TBNo_", f.dataSet().getString("TBNo_"));
            dataOut.head().setValue("WPDate_", f.dataSet().getFastDate("TBDate_"));
            dataOut.head().setValue("OrdNo_", f.dataSet().getString("OrdNo_"));
            dataOut.head().setValue("OrdIt_", f.dataSet().getInt("OrdIt_"));
            dataOut.head().setValue("PartCode_", f.dataSet().getString("PartCode_"));
            dataOut.head().setValue("Desc_", f.dataSet().getString("Desc_"));
            dataOut.head().setValue("Spec_", f.dataSet().getString("Spec_"));
            dataOut.head().setValue("Unit_", f.dataSet().getString("Unit_"));
            dataOut.head().setValue("WPNum", f.dataSet().getDouble("PlanNum_"));
            dataOut.head().setValue("WPRemark", f.dataSet().getString("Remark_"));
            // Department names come from one batch cache, which is reused for every body row
            // below.
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, f.dataSet().getString("DeptCode_"));
            dataOut.head().setValue("DeptName_", deptName);
            dataOut.head().setValue("ManageNo_", f.dataSet().getString("ManageNo_"));
            dataOut.head().setValue("SellsName", UserList.getName(f.dataSet().getString("SalesCode_")));
            dataOut.head().setValue("MakeNum_", f.dataSet().getString("MakeNum_"));
            dataOut.head().setValue("PrintUser_", handle.getSession().getUserName());
            dataOut.head().setValue("CorpName_", app.getCorpName());

            // For corporation 194005 three head fields set above are overwritten: SellsName takes
            // the manage number, PrintUser_ the planned quantity and BACorpName_ the part remark.
            if ("194005".equals(handle.getCorpNo())) {
                dataOut.head().setValue("SellsName", f.dataSet().getString("ManageNo_"));
                dataOut.head().setValue("PrintUser_", f.dataSet().getDouble("PlanNum_"));
                dataOut.head().setValue("BACorpName_", f.dataSet().getString("PRemark"));
            }

            // When the EnableScanWPQRCode option is on, ProcNames lists the names of this plan's
            // process detail rows, comma-joined in the order EntityMany returns them.
            if (EnableScanWPQRCode.isOn(handle)) {
                var procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
                var items = new ArrayList<String>();
                EntityMany.open(handle, WPProcDetailEntity.class, tbNo).forEach(item -> {
                    items.add(procBatch.getOrDefault(BomProcessEntity::getName_, item.getProcCode_()));
                });
                dataOut.head().setValue("ProcNames", String.join(",", items));
            }
        }

        // Rewinds the query, since the body loops below start from its first row.
        f.dataSet().first();
        // For corporation 194005 the body lists the main-material lines of the final BOM for the
        // first plan row's part, not the plan rows themselves.
        if ("194005".equals(handle.getCorpNo())) {
            var planNum = f.dataSet().getDouble("PlanNum_");
            var partCode = f.dataSet().getString("PartCode_");
            var deptCode = f.dataSet().getString("DeptCode_");
            var tbDate = f.dataSet().getFastDate("TBDate_").getDate();
            dataOut.head().setValue("TBDate", tbDate);
            //bom清单
            var ds = new MysqlQuery(handle);
            ds.add("select l1.PartCode_,p.Desc_,p.Spec_,p.Unit_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_ from %s l1", "BOML1");
            ds.add("inner join %s b on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOMB");
            ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
            ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("b.Final_", 1).eq("l1.MainMaterial_", 1).build();
            ds.openReadonly();
            while (ds.fetch()) {
                dataOut.append();
                dataOut.setValue("TBDate_", tbDate);
                // It_ is the BOM query's record number, so body lines are numbered from the order
                // the query returns them in.
                dataOut.setValue("It_", ds.recNo());
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                dataOut.setValue("DeptName", deptName);
                dataOut.setValue("PartCode_", ds.getString("PartCode_"));
                dataOut.setValue("Desc_", ds.getString("Desc_"));
                dataOut.setValue("Spec_", ds.getString("Spec_"));
                dataOut.setValue("Unit_", ds.getString("Unit_"));
                // Material quantity is planNum × AssNum_ / BaseNum_ × (1 + LoseRate_) +
                // FixedLoss_, rounded with Utils.roundTo at -4; for example plan 100, AssNum_ 2,
                // BaseNum_ 1, LoseRate_ 0.05, FixedLoss_ 1 gives 100 × 2 × 1.05 + 1 = 211.
                dataOut.setValue("PlanNum_", Utils.roundTo((planNum * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_")), -4));
                dataOut.setValue("Remark_", "");

                // BaseNum is the same formula without the plan quantity, so the example above
                // gives 2 × 1.05 + 1 = 3.1; these head values are rewritten on each pass and end
                // up holding the last BOM line.
                dataOut.head().setValue("BaseNum", Utils.roundTo((ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_")), -4));
                dataOut.head().setValue("PlanNum", dataOut.getDouble("PlanNum_"));
                dataOut.head().setValue("Desc", dataOut.getString("Desc_"));
            }
        } else {
            // For every other corporation each plan row is copied to the body as it is, with the
            // department name added.
            while (f.dataSet().eof() == false) {
                dataOut.append().current().copyValues(f.dataSet().current());
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, f.dataSet().getString("DeptCode_"));
                dataOut.setValue("DeptName", deptName);

                // Finds at most one document of type BA whose detail line points to this row's
                // TBNo_ through WKNo_ and whose status is not -1; its number is set as BANo_, and
                // the field is left unset when there is none.
                MysqlQuery f2 = new MysqlQuery(handle);
                f2.setMaximum(1);
                f2.add("select b.TBNo_ from %s b", "TranC2B");
                f2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.Status_<>-1 and h.TB_='BA' ", "TranC2H");
                f2.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.WKNo_", dataOut.getString("TBNo_")).build();
                f2.open();
                if (!f2.eof()) {
                    dataOut.setValue("BANo_", f2.getString("TBNo_"));
                }
                f.dataSet().next();
            }
        }

        // When the StdCommon customer check holds, process steps for the distinct part codes of
        // the plan rows are attached to the head as Body2 JSON.
        if (StdCommon.CUSTOMER_HengWang(handle)) {
            // 借调工序数据做到明细里
            var partCodes = f.dataSet().records().stream().map(item -> item.getString("PartCode_")).collect(Collectors.toSet());
            // With no plan rows there are no part codes, so this returns early with setOk instead
            // of going on to setState(1).
            if (Utils.isEmpty(partCodes)) {
                return dataOut.setOk();
            }

            // 查询产品工序
            var processSet = EntityQuery.findMany(handle, TechnologicalProcessEntity.class, where -> {
                where.in("part_code_", partCodes);
            });

            var stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);

            var dataSet = new DataSet();

            for (var partCode : partCodes) {
                // Groups the loaded process rows by part code, and each row gets step_name_ from
                // the work step cache keyed by its step code.
                var temp = processSet.stream().filter(item -> item.getPart_code_().equals(partCode)).collect(Collectors.toSet());
                for (var entity : temp) {
                    dataSet.append();
                    dataSet.current().loadFromEntity(entity);
                    var stepCode = entity.getStep_code_();
                    dataSet.setValue("step_name_", stepList.getOrDefault(WorkStepEntity::getStepName_, stepCode));
                }
            }
            // Sorting by part_code_ then it_ gives process rows in part order, step order within
            // each part.
            dataSet.setSort("part_code_", "it_");
            // Body2 is set only when at least one process row was found.
            if (!dataSet.eof()) {
                dataOut.head().setValue("Body2", dataSet.json());
            }
        }

        return dataOut.setState(1);
    }

    /**
     * Returns print rows for several work plans at once; TBNos holds comma-separated plan numbers,
     * each trimmed at a backtick as in getWorkPlanDetail.
     */
    @DataValidate(value = "TBNos")
    public DataSet getBatchPrintData(IHandle handle, DataRow headIn) throws WorkingException {
        String[] tbNos = headIn.getString("TBNos").split(",");
        List<Object> list = new ArrayList<>();
        for (String tbNo : tbNos) {
            if (tbNo.contains("`")) {
                list.add(tbNo.split("`")[0]);
            } else {
                list.add(tbNo);
            }
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select w.TBDate_,h.ManageNo_,b.It_,b.Desc_,b.Spec_,b.MakeNum_,b.Unit_,b.Remark_,w.OrdNo_,");
        query.add("h.SalesCode_,h.CusCode_,h.OutDate_,w.TBNo_,h.Remark_ as RemarkH,w.DeptCode_,w.Num_ as WPNum,");
        query.add("p.EnDesc_,p.EnSpec_,w.Remark_ as WPRemark,w.PlanWorker_");
        query.add("from %s w", "WorkPlan");
        query.add("inner join %s b on b.CorpNo_=w.CorpNo_ and b.TBNo_=w.OrdNo_ and b.It_=w.OrdIt_", "OrdB");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        query.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        // Rows are limited to the given plan numbers, and each row joins its order item, order
        // head and part, so a plan missing any of these is left out.
        query.addWhere().eq("w.CorpNo_", handle.getCorpNo()).in("w.TBNo_", list).build();
        query.add("order by w.TBNo_");
        query.openReadonly().disableStorage();

        var app = new ReportOptions(handle);
        query.head().setValue("CorpName_", app.getCorpName());
        // The head's date, manage number and department are read from the query's current row
        // right after opening, that is the first plan in TBNo_ order.
        query.head().setValue("TBDate_", query.getFastDate("TBDate_"));
        query.head().setValue("ManageNo_", query.getString("ManageNo_"));
        query.head().setValue("PrintUser_", UserList.getName(handle.getUserCode()));
        // 查询部门
        var deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        query.head().setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, query.getString("DeptCode_")));

        // 查询客户
        var cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Rewinds the query so the fetch loop below starts at the first row.
        query.first();
        while (query.fetch()) {
            // Stores PlanWorker_ as a number; it is the field the result is sorted on at the end.
            query.setValue("PlanWorker_", query.getDouble("PlanWorker_"));
            // It_ is renumbered from the query's record number, so printed item numbers follow
            // TBNo_ order, not the order item numbers.
            query.setValue("It_", query.recNo());
            query.setValue("SalesName_", UserList.getName(query.getString("SalesCode_")));
            query.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, query.getString("CusCode_")));
            String host = Original.external();
            // The QR code text joins the external host, corporation number and plan number, for
            // example host "h", corporation "C1" and plan "WK1" give "h/C1/wpInfo?tbNo=WK1".
            query.setValue("QrCode", String.format("%s/%s/wpInfo?tbNo=%s", host, handle.getCorpNo(), query.getString("TBNo_")));
            // When a row has a manage number, the order with that number is looked up, and its
            // item 1 Desc_ and Spec_ are copied as ODDesc_ and ODSpec_ unless MKFinish_ is 2;
            // otherwise both are blank, and rows without a manage number get neither field.
            if (!Utils.isEmpty(query.getString("ManageNo_"))) {
                MysqlQuery mq = new MysqlQuery(handle);
                mq.add("select b.Desc_,b.Spec_ from %s h", "OrdH");
                mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
                mq.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", query.getString("ManageNo_")).build();
                mq.add("and b.It_='1' and b.MKFinish_<>2");
                mq.openReadonly();
                if (!mq.eof()) {
                    query.setValue("ODDesc_", mq.getString("Desc_"));
                    query.setValue("ODSpec_", mq.getString("Spec_"));
                } else {
                    query.setValue("ODDesc_", "");
                    query.setValue("ODSpec_", "");
                }
            }
        }

        // Unless SearchBADetail is given, active TranC2 detail lines (status above -1) that point
        // to any of the plans are attached as BADataSet JSON, with a head taken from their first
        // line.
        if (!headIn.hasValue("SearchBADetail")) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select h.TBDate_,h.TBNo_,b.It_,b.Desc_,b.Spec_,b.MakeNum_,b.Unit_,b.Remark_,h.AppUser_");
            cdsTmp.add("from %s b", "TranC2B");
            cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
            cdsTmp.addWhere().eq("b.CorpNo_", handle.getCorpNo()).gt("h.Status_", -1).in("b.WKNo_", list).build();
            cdsTmp.add("order by b.TBNo_,b.It_");
            cdsTmp.openReadonly().disableStorage();
            if (!cdsTmp.eof()) {
                cdsTmp.head().setValue("TBNo_", cdsTmp.getString("TBNo_"));
                cdsTmp.head().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
                cdsTmp.head().setValue("AppName_", UserList.getName(cdsTmp.getString("AppUser_")));
                query.head().setValue("BADataSet", cdsTmp.json());
            }
        }
        // The returned rows are ordered by PlanWorker_, replacing the TBNo_ order the query used.
        query.setSort("PlanWorker_");
        return query.setState(1);
    }

    /**
     * Returns the print form for a single work plan, with one body row built from the plan, its
     * order item and its part, plus the part's BOM processes as Body2.
     */
    @DataValidate(value = "TBNo_")
    public DataSet getPrintData(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("TBNo_");
        if (tbNo.contains("`")) {
            tbNo = tbNo.split("`")[0];
        }
        // 查询派工单信息
        MysqlQuery dsWP = new MysqlQuery(handle);
        dsWP.add("select TBDate_,DeptCode_,OrdNo_,OrdIt_,Num_,AppUser_,PlanWorker_");
        dsWP.add("from %s", "WorkPlan");
        dsWP.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsWP.openReadonly();
        // A missing plan throws a WorkingException naming the trimmed number, so nothing below
        // runs.
        if (dsWP.eof()) {
            throw new WorkingException(String.format("派工单 %s 不存在！", tbNo));
        }

        DataSet dataOut = new DataSet();

        String ordNo = dsWP.getString("OrdNo_");
        int ordIt = dsWP.getInt("OrdIt_");
        String deptCode = dsWP.getString("DeptCode_");
        double num = dsWP.getDouble("Num_");

        // 查询部门
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);

        dataOut.head().setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
        dataOut.head().setValue("AppUser_", UserList.getName(dsWP.getString("AppUser_")));

        // 查询开工日期
        dataOut.head().setValue("WPDate_", dsWP.getFastDate("TBDate_"));
        // 查询产品信息
        dataOut.head().setValue("OrdNo_", ordNo).setValue("OrdIt_", ordIt);

        // Reads the order item the plan points to, with its order head and part, for the product
        // fields of the print row.
        MysqlQuery dsOD = new MysqlQuery(handle);
        dsOD.add("select h.ManageNo_,p.Desc_,p.Spec_,p.EnDesc_,p.Class3_,p.EnSpec_,h.OutDate_,h.TBDate_,b.PartCode_,");
        dsOD.add("p.PartType_ as PartTypeRemark,");
        dsOD.add("p.Remark_,p.Brand_,p.Class2_ from %s b", "OrdB");
        dsOD.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        dsOD.add("inner join %s p on h.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        dsOD.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", ordNo).eq("b.It_", ordIt).build();
        dsOD.openReadonly();

        dataOut.head().setValue("PartTypeRemark", dsOD.getString("PartTypeRemark"));

        // Loads the image lookup for just this part code; it is used for PartImageUrl_ further
        // down.
        var partImage = new PartInfoImage(handle, List.of(dsOD.getString("PartCode_")));

        dataOut.append();
        dataOut.setValue("Num_", num).setValue("Desc_", dsOD.getString("Desc_")).setValue("PRemark", dsOD.getString("Remark_"))
                .setValue("TBNo_", tbNo).setValue("Class2_", dsOD.getString("Class2_")).setValue("OutDate_", dsOD.getFastDate("OutDate_"))
                .setValue("Brand_", dsOD.getString("Brand_"));
        dataOut.setValue("ManageNo_", dsOD.getString("ManageNo_")).setValue("TBDate_", dsOD.getFastDate("TBDate_"));
        String host = Original.external();
        dataOut.setValue("QrCode", String.format("%s/%s/wpInfo?tbNo=%s", host, handle.getCorpNo(), tbNo));

        dataOut.setValue("PartImageUrl_", partImage.getPartImage(dsOD.getString("PartCode_")));
        // Each field the print form expects starts out blank, so keys missing from the spec or
        // remark text still exist in the row.
        dataOut.setValue("吃铅", "");
        dataOut.setValue("尾径", "");
        dataOut.setValue("身径", "");
        dataOut.setValue("脚径", "");
        dataOut.setValue("尾长", "");
        dataOut.setValue("身长", "");
        dataOut.setValue("脚长", "");
        dataOut.setValue("总长", "");
        dataOut.setValue("数", "");
        dataOut.setValue("加粗尾", "");
        dataOut.setValue("漂尾", "");
        dataOut.setValue("配件上部", "");
        dataOut.setValue("配件下部", "");
        dataOut.setValue("脚尖", "");
        dataOut.setValue("尾尖", "");
        dataOut.setValue("碳纤", "");
        dataOut.setValue("钢管规格", "");
        dataOut.setValue("光纤直径", "");
        dataOut.setValue("光纤长度", "");
        dataOut.setValue("套管内径", "");
        dataOut.setValue("套管外径", "");
        dataOut.setValue("套管长度", "");
        dataOut.setValue("尾长含配件", "");

        //解析规格且赋值
        String[] items = dsOD.getString("Spec_").split(" ");
        for (String item : items) {
            if (item.contains(":")) {
                String[] arr = item.split(":");
                dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
            } else if (item.contains("：")) {
                String[] arr = item.split("：");
                dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
            }
        }
        //解析备注且赋值
        String[] arrs = dsOD.getString("Remark_").split(" ");
        for (int i = 0; i < arrs.length; i++) {
            if (!Utils.isEmpty(arrs[i])) {
                if (arrs[i].contains(":")) {
                    String[] arr = arrs[i].split(":");
                    if (arr.length > 0) {
                        dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    }
                } else if (arrs[i].contains("：")) {
                    String[] arr = arrs[i].split("：");
                    if (arr.length > 0) {
                        dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    }
                }
            }
        }
        // EnSpec_, EnDesc_ and Class3_ are each treated as a single key and value pair; when the
        // expected colon is absent, a fixed fallback key is set blank instead.
        if (dsOD.getString("EnSpec_").contains("：")) {
            String[] arr = dsOD.getString("EnSpec_").split("：");
            if (arr.length > 0) {
                dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
            } else
                dataOut.setValue("型号", "");
        } else
            dataOut.setValue("型号", "");
        if (dsOD.getString("EnDesc_").contains("：")) {
            String[] arr = dsOD.getString("EnDesc_").split("：");
            if (arr.length > 0) {
                dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
            } else
                dataOut.setValue("编号", "");
        } else
            dataOut.setValue("编号", "");
        //解析材质
        if (dsOD.getString("Class3_").contains(":")) {
            String[] arr = dsOD.getString("Class3_").split(":");
            if (arr.length > 0) {
                dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
            } else
                dataOut.setValue("材质", "");
        } else
            dataOut.setValue("材质", "");

        //组装数据
        if (!Utils.isEmpty(dataOut.getString("尾径")) && !Utils.isEmpty(dataOut.getString("尾长")) && !Utils.isEmpty(dataOut.getString("身长")))
            dataOut.setValue("头", dataOut.getString("尾径") + "*" + Utils.formatFloat("#.##", getNumber(dataOut, "尾长") + getNumber(dataOut, "身长") / 2) + "cm");
        else
            dataOut.setValue("头", "");
        // 头 is 尾径, "*" and 尾长 plus half of 身长 in cm, and 脚 is 脚径, "*" and 脚长 plus half of 身长 plus
        // 2; only 身长 is halved, so 脚长 "12" and 身长 "20" give 12 + 10 + 2 = 24, printed as
        // "<脚径>*24cm"; either value is blank when any of its three inputs is empty.
        if (!Utils.isEmpty(dataOut.getString("脚径")) && !Utils.isEmpty(dataOut.getString("脚长")) && !Utils.isEmpty(dataOut.getString("身长")))
            dataOut.setValue("脚", dataOut.getString("脚径") + "*" + Utils.formatFloat("#.##", getNumber(dataOut, "脚长") + getNumber(dataOut, "身长") / 2 + 2) + "cm");
        else
            dataOut.setValue("脚", "");

        // 查询工序
        String partCode = dsOD.getString("PartCode_");
        MysqlQuery dsL2 = new MysqlQuery(handle);
        dsL2.add("select bp.Name_ from %s b", "BOMB");
        dsL2.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
        dsL2.add("inner join %s bp on bp.CorpNo_=l2.CorpNo_ and bp.Code_=l2.ProcCode_", "BOMProcess");
        dsL2.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("b.Final_", true).build();
        dsL2.openReadonly();
        // Body2 holds the process names of the part's final BOM, or a single row with Name_ "无BOM"
        // when there are none.
        if (dsL2.eof()) {
            dataOut.head().setValue("Body2", new DataSet().append().setValue("Name_", "无BOM").json());
        } else {
            dataOut.head().setValue("Body2", dsL2.json());
        }
        return dataOut.setState(1);
    }

    //截取字符串里数值
    private double getNumber(DataSet DataOut, String field) {
        // 创建 Pattern 对象
        Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
        // 提取字符串中的数值
        Matcher matcher = pattern.matcher(DataOut.getString(field));
        // Takes the first run of digits with an optional decimal part, so "10cm" gives 10.0,
        // "1.5.2" gives 1.5, and text with no digit gives 0.
        return Double.valueOf(matcher.find() ? matcher.group() : "0");
    }

    /**
     * Lists open manufacturing orders for plan analysis: always within the given order date range,
     * type MK, ToMK_ 1, ToWK_ equal to the input, status 1 and only items with MKFinish_ 0.
     */
    public DataSet searchODPlanAnalysis(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct h.TBNo_,h.TB_,h.Status_,h.ManageNo_,h.TBDate_,h.CusCode_,h.OutDate_,h.OweStatus_");
        // The customer join is a left join, so orders without a customer record still appear, and
        // CusName_ prefers the short name over the full name.
        query.add(",b.PartCode_,b.Desc_,b.Spec_,ifnull(c.ShortName_,c.Name_) as CusName_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("left join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        var where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        }
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.TB_", TBType.MK.name());
        if (headIn.hasValue("CusCode_")) {
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            where.eq("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        // The out-date filter is applied only when both ends of the range are given; one end alone
        // is ignored.
        if (headIn.hasValue("OutDate_From") && headIn.hasValue("OutDate_To")) {
            where.between("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        where.eq("h.ToMK_", 1);
        where.eq("h.ToWK_", headIn.getInt("ToWK_"));
        if (headIn.hasValue("OweStatus_")) {
            where.eq("h.OweStatus_", headIn.getInt("OweStatus_"));
        }
        where.eq("h.Status_", 1);
        where.eq("b.MKFinish_", 0);
        where.build();
        query.add("order by h.TBDate_,h.ManageNo_,h.TBNo_");
        query.openReadonly();
        return query.setState(1).disableStorage();
    }

    @DataValidate(value = "TBNo_", message = "订单单号不允许为空！")
    public DataSet odPlanAnalysisDetail(IHandle handle, DataRow headIn) {
        // Shows the material lines of one order with the AvaiNum_ and TNeedNum_ left by
        // executeODPlanAnalysis; OweNum_ is their difference, so available 6 and cumulative need 8
        // show -2.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select m.PartCode_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_,p.Unit_,ps.Stock_,");
        query.add("m.AvaiNum_,m.NeedNum_,m.TNeedNum_,(m.AvaiNum_-m.TNeedNum_) as OweNum_");
        query.add("from %s m", "MakeListB");
        query.add("inner join %s p on m.CorpNo_=p.CorpNo_ and m.PartCode_=p.Code_", "PartInfo");
        // Inner joins drop material lines whose part has no PartInfo or PartStock row.
        query.add("inner join %s ps on m.CorpNo_=ps.CorpNo_ and m.PartCode_=ps.Code_", "PartStock");
        query.addWhere().eq("m.CorpNo_", handle.getCorpNo()).eq("m.OrdNo_", headIn.getString("TBNo_")).build();
        query.openReadonly();
        return query.setState(1).disableStorage();
    }

    @DataValidate(value = "TBNo_", message = "订单单号不允许为空！")
    public DataSet updateODOweStatus(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        // Sets the order's OweStatus_ to the given Status_, throwing TBNoNotFindException when the
        // order does not exist.
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        EntityOne.open(handle, Ordh.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .update(item -> item.setOweStatus_(status));
        return new DataSet().setOk();
    }

    public DataSet executeODPlanAnalysis(IHandle handle, DataSet dataIn) throws WorkingException {
        // Outstanding need per part (NeedNum_ minus TakeNum_) is summed over all unfinished
        // material lines of every active MK order with ToMK_ and ToWK_ set, not just the selected
        // ones, and is read outside the transaction.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select m.PartCode_,sum(m.NeedNum_-m.TakeNum_) as TNum");
        cdsTmp.add("from %s m", "MakeListB");
        cdsTmp.add("inner join %s h on h.CorpNo_=m.CorpNo_ and h.TBNo_=m.OrdNo_", "OrdH");
        cdsTmp.add("where m.CorpNo_='%s' and m.Finish_=0", handle.getCorpNo());
        cdsTmp.add("and h.TB_='MK' and h.ToMK_=1 and h.ToWK_=1 and h.Status_=1");
        cdsTmp.add("group by m.PartCode_");
        cdsTmp.openReadonly();

        // Selected orders come from the TBNo_ of each input record; an empty selection throws
        // before any write.
        List<String> list = dataIn.records().stream().map(item -> item.getString("TBNo_")).toList();
        if (Utils.isEmpty(list)) {
            throw new WorkingException("请先勾选要分析的订单！");
        }
        try (Transaction tx = new Transaction(handle)) {
            Map<String, Double> items = new HashMap<String, Double>();

            // 备料单重新处理
            var makelistb = EntityMany.open(handle, Makelistb.class, where -> {
                where.in("OrdNo_", list);
            });
            // The first pass zeroes both amounts on every material line of the selected orders
            // before they are recomputed.
            makelistb.updateAll(item -> {
                item.setAvaiNum_(0.0);
                item.setTNeedNum_(0.0);
            });

            Set<String> set = new HashSet<>();
            // AvaiNum_ is part stock minus the outstanding need found above, floored at 0, or the
            // full stock when the part has none; for example stock 10 and outstanding 4 give 6, so
            // lines needing 5 then 3 reach a cumulative 8 and the second flags its order.
            makelistb.updateAll(item -> {
                String partCode = item.getPartCode_();
                var partstock = EntityOne.open(handle, Partstock.class, partCode);
                // locate moves cdsTmp to the part's row, which is what the following getDouble
                // reads.
                if (cdsTmp.locate("PartCode_", partCode)) {
                    item.setAvaiNum_((partstock.get().getStock_() - cdsTmp.getDouble("TNum")) < 0 ? (double) 0 : partstock.get().getStock_() - cdsTmp.getDouble("TNum"));
                } else {
                    item.setAvaiNum_(partstock.get().getStock_());
                }
                if (items.containsKey(partCode)) {
                    // TNeedNum_ is this row's need plus the total need of earlier rows seen for the
                    // same part. For example, needs of 5 then 3 for one part give TNeedNum_ 5 then
                    // 8.
                    item.setTNeedNum_(item.getNeedNum_() + items.get(partCode));
                } else {
                    item.setTNeedNum_(item.getNeedNum_());
                }
                if (item.getAvaiNum_() < item.getTNeedNum_()) {
                    set.add(item.getOrdNo_());
                }
                // The map holds the running total need per part. Order of rows
                // from EntityMany decides which rows are flagged.
                items.put(partCode, item.getTNeedNum_());
            });
            // Each flagged order with OweStatus_ null or 0 is set to 1 and posted; orders with any
            // other status keep it.
            if (!Utils.isEmpty(set)) {
                EntityMany.open(handle, Ordh.class,where -> {
                    where.in("TBNo_", new ArrayList<>(set));
                }).forEach(item -> {
                   if(item.getOweStatus_() == null || item.getOweStatus_() == 0){
                       item.setOweStatus_(1);
                       item.post();
                   }
                });
            }
            // Changes from both passes and the order updates are committed together only here, at
            // the end of the try block.
            tx.commit();
        }
        return new DataSet().setState(1);
    }
}
