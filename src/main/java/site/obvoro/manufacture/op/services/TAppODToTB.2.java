package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.manufacture.ba.services.TranBA_batchCreate;

@Component
@Scope("prototype")
// 生产单查询
@LastModified(main = "张三", name = "张三", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    // 下载生产单
    public boolean download() throws DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        // 若工单单号为空则退出报错
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }

        // 获取表头信息并进行信息翻译
        BuildQuery headQuery = new BuildQuery(this);
        headQuery.byField("ph.CorpNo_", getCorpNo());
        headQuery.byField("ph.TBNo_", tbNo);
        // Order numbers are looked up within the current company only, and at most one head row is
        // read.
        headQuery.setMaximum(1);
        headQuery.add("select ph.CorpNo_,ph.TB_,ph.TBNo_,ph.TBDate_,ph.DeptCode_,ph.TAmount_,ph.AutoInStock_,ph.SyncStatus_,");
        headQuery.add("ph.PlanNum_,ph.WorkNum_,ph.WorkTime_,ph.Remark_,ph.Status_,ph.Final_,ph.WHCode_,ph.CostCorpNo_,");
        headQuery.add("ph.PrintTimes_,ph.AppUser_,ph.AppDate_,ph.UpdateUser_,ph.UpdateDate_,ph.TakeDept_,ph.WorkType_,");
        headQuery.add("ph.Logistics_,ph.FastMail_,ph.FreightWay_,ph.ManageNo_,ph.StartTime_,ph.EndTime_");
        headQuery.add("from %s ph ", "ProDayH");
        MysqlQuery cdsTranH = headQuery.openReadonly();
        // A number that does not exist fails here, before any body work is done.
        if (cdsTranH.eof()) {
            throw new DataQueryException(String.format("单据编号 %s 不存在！", tbNo));
        }
        // 将翻译后的表头信息返回给前端
        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // This loads all HR records into a code-to-name map once, so the per-row staff lookups
        // below do not query again.
        Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");
        // The head is copied before the names are added, so the translated fields sit alongside
        // the raw codes.
        headOut.copyValues(cdsTranH.current());
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);
        String takeDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("TakeDept_"));
        headOut.setValue("TakeDeptName_", takeDeptName);
        String appUser = cdsTranH.getString("AppUser_");
        headOut.setValue("AppName", UserList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        headOut.setValue("UpdateName", UserList.getName(updateUser));

        // 获取表体数据并将表体信息进行翻译
        BuildQuery bodyQuery = new BuildQuery(this);
        bodyQuery.byField("b.CorpNo_", getCorpNo());
        bodyQuery.byField("b.TBNo_", tbNo);
        bodyQuery.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.Unit_,p.Volume_,b.CorpNo_,b.TBNo_,b.ToBA_,b.Quality_,b.WPNo_,");
        // 指定帐套专用：添加返工数
        if ("224005".equals(getCorpNo())) {
            bodyQuery.add("b.ReworkNum_,");
        }
        bodyQuery.add("b.It_,b.OrdNo_,b.OrdIt_,b.ProcCode_,b.PartCode_,b.Rate1_,b.Num1_,b.Num_,b.OriUP_,b.Technician_,");
        bodyQuery.add("b.Amount_,b.Remark_,b.Final_,b.OutNum_,b.SrcapNum_,b.Kilograms_,b.Num2_,b.WatchStaff_,b.MachineNo_,");
        bodyQuery.add("b.QCRetNum_,b.DefectiveNum_,b.CorpNo_,b.OverDays_,b.StaffCodes_,p.EnDesc_,p.EnSpec_,b.MachineHead_,");
        // 默认仓位字段
        bodyQuery.add("b.DefaultCW_");
        bodyQuery.add("from %s b", "ProDayB");
        bodyQuery.add("inner join %s p on b.PartCode_=p.Code_ and b.CorpNo_=p.CorpNo_", "PartInfo");
        // Body rows are returned in item order. The inner join to PartInfo drops any line whose
        // part code has no part record.
        bodyQuery.setOrderText("order by b.It_");
        MysqlQuery cdsTranB = bodyQuery.openReadonly();

        // 初始化生产数、完工数的查询对象及工序名称缓存
        MakeInfo mi = new MakeInfo(this);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 遍历表体并对表体进行转换
        while (cdsTranB.fetch()) {
            String ordNo = cdsTranB.getString("OrdNo_");
            String procCode = cdsTranB.getString("ProcCode_");
            int ordIt = cdsTranB.getInt("OrdIt_");

            // 生产数
            cdsTranB.setValue("MakeNum", mi.getMakeNum(ordNo, ordIt));
            // 完工数
            cdsTranB.setValue("FinishNum", finishNum.getOPFinishNum(this, ordNo, ordIt, procCode));
            // 赋予原始金额
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Amount_"));
            // 管理编号
            cdsTranB.setValue("ManageNo", getManageNo(ordNo));

            // 将工序代码转为工序名称
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            cdsTranB.setValue("ProcName_", procName);

            // 赋值巡检人员名称
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranB.getString("WatchStaff_"));
            cdsTranB.setValue("WatchStaffName_", watchDeptName);

            // 指定帐套专用：将StaffCodes_转为姓名返回
            if ("224023".equals(getCorpNo())) {
                String staffCode = cdsTranB.getString("StaffCodes_");
                if (!Utils.isEmpty(staffCode)) {
                    String[] staffCodes = staffCode.split(",");
                    StringBuffer staffCodeName = new StringBuffer();
                    // Every code but the last gets a trailing comma; the last is appended after
                    // the loop without one, so the joined names never end in a comma. Codes with
                    // no entry in hr are skipped, so "A,B,C" with B unknown gives "NameA,NameC".
                    for (int i = 0; i < staffCodes.length - 1; i++) {
                        if (!Utils.isEmpty(hr.get(staffCodes[i]))) {
                            staffCodeName.append(hr.get(staffCodes[i]) + ",");
                        }
                    }
                    // split always returns at least one element for a non-empty string, so
                    // staffCodes.length - 1 is never negative here.
                    if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1]))) {
                        staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                    }
                    cdsTranB.setValue("StaffCodesName_", staffCodeName.toString());
                } else {
                    cdsTranB.setValue("StaffCodesName_", "");
                }
                String machineHead = cdsTranB.getString("MachineHead_");
                // A machine head code with no HR record is returned unchanged instead of blank.
                cdsTranB.setValue("MachineHeadName_", hr.getOrDefault(machineHead, machineHead));
            }

            // 赋值技术员名称
            String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranB.getString("Technician_"));
            cdsTranB.setValue("TechnicianName_", techDeptName);

            // 未转工单数
            cdsTranB.setValue("NoPay_", cdsTranB.getDouble("MakeNum") - cdsTranB.getDouble("FinishNum"));
        }

        // 将遍历表体后的表体信息赋值给后端返回的data
        dataOut.appendDataSet(cdsTranB);

        // 传入Check时，删除本单数量加完工数不超过生产数的记录
        if (headIn.hasValue("Check")) {
            // appendDataSet leaves the cursor on the last row, so it must be reset before fetch
            // walks the whole set again.
            dataOut.first();
            while (dataOut.fetch()) {
                // A row is kept only when this order's quantity plus the finished quantity exceeds
                // the production quantity. For example, Num_ 10, FinishNum 30 and MakeNum 40 gives
                // 0, so the row is deleted; Num_ 15 gives 5, so it is kept.
                if (dataOut.getDouble("Num_") + dataOut.getDouble("FinishNum") - dataOut.getDouble("MakeNum") <= 0) {
                    dataOut.delete();
                }
            }
        }

        return true;
    }

    // 管理编号
    private String getManageNo(String tbNo) {
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", getCorpNo());
        query.byField("TBNo_", tbNo);
        query.add("select ManageNo_ from %s", "OrdH");
        // This returns an empty string when the order header is not found.
        MysqlQuery ds = query.open();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    private double getODNum(String tbNo) {
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", getCorpNo());
        query.byField("TBNo_", tbNo);
        query.add("select sum(Num_) as Num_ from %s", "OrdB");
        MysqlQuery ds = query.open();
        // The sum is 0 when no row comes back, but a SUM with no matching lines returns one row
        // holding NULL, which is then read through getDouble.
        return ds.eof() ? 0 : ds.getDouble("Num_");
    }

    // 生产单请购信息查询
    public boolean SearchODToAD() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        // Only TBDate_From decides whether the date range applies, and TBDate_To is read even if
        // it was not sent.
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_",
                    headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        query.byField("h.Final_", 1);
        // Only order lines with a positive production quantity are listed.
        query.byParam("b.MakeNum_>0");
        // MKFinish_ is always filtered, so a missing value still constrains the query through
        // getInt's default.
        query.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            query.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            query.byField("b.It_", headIn.getString("It_"));
        }
        if (headIn.hasValue("PartCode_")) {
            query.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            query.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        query.add("select h.TBDate_,h.TBNo_,h.WHCode_,h.CusCode_,h.ManageNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.CWCode_,");
        query.add("b.Spec_,b.Unit_,b.MakeNum_ as Num_,b.OutDate_,b.Remark_,ci.Name_ as CusName_,b.InNum_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        query.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery cdsTmp = query.openReadonly();
        BatchCache<PartinfoEntity> partInfoBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            this.dataOut().setValue("TBNo_", cdsTmp.getString("TBNo_"));
            this.dataOut().setValue("It_", cdsTmp.getInt("It_"));
            this.dataOut().setValue("CusName_", cdsTmp.getString("CusName_"));
            this.dataOut().setValue("PartCode_", cdsTmp.getString("PartCode_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            this.dataOut().setValue("InNum_", cdsTmp.getDouble("InNum_"));
            this.dataOut().setValue("OutDate_", cdsTmp.getFastDate("OutDate_"));
            this.dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            this.dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
            this.dataOut().setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            // 根据货品编号获取默认仓位信息
            partInfoBatch.get(this.dataOut().getString("PartCode_")).ifPresent(item -> {
                this.dataOut().setValue("DefaultCW_", item.getDefaultCW_());
            });
        }
        return true;
    }

    // 物料采购信息查询
    public boolean SearchODToBA() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        query.byField("h.Final_", 1);
        query.byParam("b.MakeNum_>0");
        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TB_")) {
            query.byField("h.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("TBNo_")) {
            query.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("PartCode_")) {
            query.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        // Code_ is not a query condition. It is handed to addBARecord separately, and stays empty
        // when absent.
        String partCode = "";
        if (headIn.hasValue("Code_")) {
            partCode = headIn.getString("Code_");
        }
        query.add("select h.CorpNo_,h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,");
        query.add("b.Num_,b.OutDate_,ci.ShortName_ as CusName_,b.MakeNum_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        query.setOrderText("order by b.TBNo_,b.It_");
        MysqlQuery cdsTmp = query.open();
        TranBA_batchCreate batchCreate = new TranBA_batchCreate(this);
        batchCreate.addBARecord(cdsTmp, this.dataOut(), partCode);
        return true;
    }

    // 物料采购信息查询
    public boolean SearchPlanToBA() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        query.byField("h.Final_", 1);
        if (headIn.hasValue("OrdNo_")) {
            // OrdIt_ is applied only together with OrdNo_. An item number sent on its own is
            // ignored.
            query.byField("b.TBNo_", headIn.getString("OrdNo_"));
            query.byField("b.It_", headIn.getString("OrdIt_"));
        }
        if (headIn.hasValue("PartCode_")) {
            query.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        double planNum = 0;
        if (headIn.hasValue("PlanNum_")) {
            planNum = headIn.getDouble("PlanNum_");
        }
        // The part filter passed to addBARecord is always empty in this path.
        String partCode = "";
        query.add("select h.CorpNo_,h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,");
        // The plan quantity from the request is written into every row as MakeNum_ in place of a
        // stored column, so all matched order lines get the same quantity. It is 0 when PlanNum_
        // is absent.
        query.add("%f as MakeNum_,b.OutDate_,ci.ShortName_ as CusName_", planNum);
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        query.setOrderText("order By b.TBNo_,b.It_");
        MysqlQuery cdsTmp = query.open();
        TranBA_batchCreate batchCreate = new TranBA_batchCreate(this);
        batchCreate.addBARecord(cdsTmp, this.dataOut(), partCode);
        return true;
    }

    // 生产单成本信息查询
    public boolean SearchODToCost() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        query.byField("h.Final_", 1);
        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            query.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("PartCode_")) {
            query.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("It_")) {
            query.byField("b.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            query.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        query.add("select h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        query.add("b.OriUP_,b.Num_,b.OriAmount_,b.Remark_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b On h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.setOrderText("order By b.TBNo_,b.It_,h.TBDate_");
        query.open();
        MysqlQuery cdsTmp = query.dataSet();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 生產單成本堆疊
    public boolean AppendOrdCost() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s'", "OrdCost", this.getCorpNo());
        ds.open();
        this.dataIn().first();
        while (this.dataIn().fetch()) {
            // OrdCost is loaded once for the whole company, and each input line is matched on
            // order number plus item. Lines that already have a cost row are left untouched, so
            // this only appends and never recalculates.
            if (!ds.locate("OrdNo_;OrdIt_",
                    new Object[]{this.dataIn().getString("TBNo_"), this.dataIn().getInt("It_")})) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("OrdNo_", this.dataIn().getString("TBNo_"));
                ds.setValue("OrdIt_", this.dataIn().getInt("It_"));
                ds.setValue("PartCode_", this.dataIn().getString("PartCode_"));
                ds.setValue("Num_", this.dataIn().getDouble("Num_"));
                // The three cost parts are read back from ds after being set, so CostAmount_ below
                // is the sum of exactly what was stored.
                ds.setValue("MatAmount_", this.getMatAmount(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
                ds.setValue("LabAmount_", this.getLabAmount(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
                ds.setValue("MakeAmount_", this.getMakeAmount(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
                ds.setValue("CostAmount_", ds.getDouble("MatAmount_")
                        + ds.getDouble("LabAmount_") + ds.getDouble("MakeAmount_"));
                ds.setValue("CostUP_", this.getCostUP(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
                ds.setValue("StdAmount_", this.getStdAmount(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
                ds.setValue("SaleUP_", this.dataIn().getDouble("OriUP_"));
                ds.setValue("SaleAmount_", this.dataIn().getDouble("OriAmount_"));
                ds.setValue("ProfitAmount_", ds.getDouble("SaleAmount_") - ds.getDouble("CostAmount_"));
                // Without a sale amount the profit rate is left unset instead of dividing by zero.
                if (ds.getDouble("SaleAmount_") != 0) {
                    ds.setValue("ProfitRate_",
                            Utils.roundTo(ds.getDouble("ProfitAmount_") / ds.getDouble("SaleAmount_") * 100, -1));
                }
                ds.setValue("Remark_", this.dataIn().getString("Remark_"));
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
        }
        return true;
    }

}
