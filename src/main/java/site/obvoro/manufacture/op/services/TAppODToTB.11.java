package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.TBType;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;

@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    /**
     * [详细报表]部分完工明细表
     */
    public boolean getPartOPDetail() {
        // Partial completion detail: the day-report lines come first, then the reversed transfer
        // lines are appended to the same output.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("DeptCode")) {
            // Backslashes are doubled before quotes because the value is placed inside a MySQL
            // string literal by String.format. "%%" turns into a literal "%", so the code acts as
            // a prefix: "A01" becomes like 'A01%'.
            String deptCode = headIn.getString("DeptCode").replace("\\", "\\\\").replace("'", "''");
            f.byParam(String.format("h.DeptCode_ like '%s%%'", deptCode));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        }
        if (headIn.hasValue("DateFrom_")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        }
        if (headIn.hasValue("OrdNo_")) {
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));
        }
        if (headIn.hasValue("TBNo_")) {
            String tbNo = headIn.getString("TBNo_").replace("\\", "\\\\").replace("'", "''");
            // The same order number is matched against both Remark_ and WPNo_. The or is written
            // without brackets, so it joins the other conditions only through the grouping
            // BuildQuery applies to byParam.
            f.byParam(String.format("b.Remark_='%s' or b.WPNo_='%s'", tbNo, tbNo));
        }

        f.byField("b.Final_", true);
        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,h.DeptCode_,h.TakeDept_,h.TBDate_,h.StartTime_,h.EndTime_,");
        f.add("h.ManageNo_,h.WorkTime_");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // Only processes with Disable_=0 are joined. Lines whose process has been disabled drop
        // out of this report, but the other reports below still show them.
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_ and bp.Disable_=0", "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // All staff are loaded into one code-to-name map, so the fetch loop does no lookup per
        // row.
        Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");

        while (dataOut().fetch()) {
            // Only for this one account are the operator names and the machine-head name filled
            // in. Other accounts leave StaffCodesName_ and MachineHeadName_ unset.
            if ("224023".equals(getCorpNo())) {// 该帐套显示所有操作人员的姓名
                String staffCode = this.dataOut().getString("StaffCodes_");// 操作员工
                if (!Utils.isEmpty(staffCode)) {
                    // StaffCodes_ is a comma list. Codes with no name are skipped, and only the
                    // last name has no trailing comma. With "A,B,C" where B is unknown, the result
                    // is "nameA,nameC".
                    String[] staffCodes = staffCode.split(",");
                    StringBuffer staffCodeName = new StringBuffer();
                    for (int i = 0; i < staffCodes.length - 1; i++) {
                        if (!Utils.isEmpty(hr.get(staffCodes[i]))) {
                            staffCodeName.append(hr.get(staffCodes[i])).append(",");
                        }
                    }
                    if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1]))) {
                        staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                    }
                    this.dataOut().setValue("StaffCodesName_", staffCodeName.toString());
                } else {
                    this.dataOut().setValue("StaffCodesName_", "");
                }
                // 自动取临时机头
                String machineHead = this.dataOut().getString("MachineHead_");
                // When the machine head is not a known staff code, the raw value is shown in its
                // place.
                this.dataOut().setValue("MachineHeadName_", hr.getOrDefault(machineHead, machineHead));
            }

            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName", deptName);

            // WatchStaff_ and Technician_ are looked up in the department cache, not the staff
            // map, so a name is found only if the code matches a department code.
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("WatchStaff_"));
            this.dataOut().setValue("WatchStaffName_", watchDeptName);

            String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("Technician_"));
            this.dataOut().setValue("TechnicianName_", techDeptName);
        }

        //判断半产品返工
        MysqlQuery dsRW = new MysqlQuery(this);
        // Rework from transfers: OutNum_+SrcapNum_ is computed in SQL before the signs are flipped
        // below.
        dsRW.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.OutNum_,b.SrcapNum_,b.OutNum_+b.SrcapNum_ as Num_,");
        if (headIn.hasValue("ProcCode_")) {
            // When a process filter is given, that code is echoed as ProcCode_ instead of the
            // header's list, so ProcName_ shows only the requested process.
            dsRW.add("'%s' as ProcCode_,",
                    headIn.getString("ProcCode_").replace("\\", "\\\\").replace("'", "''"));
        } else {
            dsRW.add("h.ProcCode_,");
        }
        dsRW.add("h.TBNo_,h.DeptCode_,b.Remark_");
        dsRW.add("from %s b", "transferb");
        dsRW.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "transferh");

        if (headIn.hasValue("OrdNo_")) {
            // The WorkPlan join is added only when an order is filtered, because the order number
            // lives on the work plan and not on the transfer line.
            dsRW.add("inner join %s w on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.WPNo_", "WorkPlan");
        }
        SqlWhere sqlWhere = dsRW.addWhere();
        sqlWhere.eq("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            sqlWhere.eq("b.WPNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            sqlWhere.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            // The header ProcCode_ can hold several codes, so this is a containment match rather
            // than equality.
            sqlWhere.like("h.ProcCode_", headIn.getString("ProcCode_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("OrdNo_")) {
            sqlWhere.eq("w.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            // OrdIt_ is read here as an int, while the first query compares it as a string.
            sqlWhere.eq("w.OrdIt_", headIn.getInt("OrdIt_"));
        }

        sqlWhere.eq("b.Final_", true);
        sqlWhere.build();
        dsRW.add("order by h.TBDate_");
        dsRW.openReadonly();
        if (!dsRW.eof()) {
            BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(this, BomProcessEntity.class);
            while (dsRW.fetch()) {
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsRW.getString("DeptCode_"));
                dsRW.setValue("DeptName", deptName);
                String procName = "";
                // Each code is prefixed with a comma by String.join, and substring(1) drops the
                // leading one. With "P1,P2" the result is ",n1,n2", shown as "n1,n2". Unknown
                // codes keep the raw code.
                String[] split = dsRW.getString("ProcCode_").split(",");
                for (String proc : split) {
                    procName = String.join(",", procName, bp.getOrDefault(BomProcessEntity::getName_, proc));
                }
                dsRW.setValue("ProcName_", procName.substring(1, procName.length()));
                // Rework quantities are negated so that, once appended, they reduce the completed
                // totals in the same list.
                dsRW.setValue("OutNum_", dsRW.getDouble("OutNum_") * -1);
                dsRW.setValue("SrcapNum_", dsRW.getDouble("SrcapNum_") * -1);
                dsRW.setValue("Num_", dsRW.getDouble("Num_") * -1);
            }
            this.dataOut().appendDataSet(dsRW);
        }

        return true;
    }

    /**
     * [详细报表]物料报废明细表
     */
    public boolean getSrcapDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String ordNo = headIn.getString("OrdNo_");

        // Only an empty string is rejected here. Whether a missing OrdNo_ comes back as "" depends
        // on DataRow.getString.
        DataValidateException.stopRun("订单号不允许为空！", "".equals(ordNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", ordNo);
        f.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        f.byField("b.Final_", true);
        // Only lines that actually scrapped something are listed. SrcapAmount is the unit price
        // times the scrapped quantity.
        f.byParam("b.SrcapNum_<>0");

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*b.SrcapNum_ as SrcapAmount");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        // pi的InUP_是 产品的单价
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");

        f.setOrderText("order by h.TBDate_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());

        ReportOptions app = new ReportOptions(this);
        // When unit prices are hidden for this user, both the price and the derived amount are
        // zeroed after the query. The SQL still computes them.
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        while (dataOut().fetch()) {
            if (!showInUP) {
                this.dataOut().setValue("InUP_", 0);
                this.dataOut().setValue("SrcapAmount", 0);
            }
        }
        return true;
    }

    /***
     * [详细报表]返工明细表
     */
    public boolean getReworkDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String ordNo = headIn.getString("OrdNo_");

        DataValidateException.stopRun("订单号不允许为空！", "".equals(ordNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", ordNo);
        f.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        f.byField("b.Final_", true);
        // Only lines with a nonzero ReworkNum_ are listed. ReworkAmount is the unit price times
        // the rework quantity.
        f.byParam("b.ReworkNum_<>0");

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*b.ReworkNum_ as ReworkAmount");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        // pi的InUP_是 产品的单价
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");

        f.setOrderText("order by h.TBDate_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());

        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        while (dataOut().fetch()) {
            if (!showInUP) {
                this.dataOut().setValue("InUP_", 0);
                this.dataOut().setValue("ReworkAmount", 0);
            }
        }
        return true;
    }

    /***
     * [详细报表]物料报废汇总表
     */
    public boolean getSrcapDetailAll() throws DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f1.byField("b.Final_", true);
        if (headIn.hasValue("ManageNo_")) {
            // When a manage number is given, only finalised MK order headers are searched.
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.Final_", true);
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        f1.byParam("b.MakeNum_<>0");
        if (headIn.hasValue("TBNo_")) {
            f1.byField("b.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("OutDate_From")) {
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("CusCode_")) {
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            // If the search text breaks into several items it is treated as a list of part codes.
            // Otherwise it becomes a fuzzy match over the descriptive columns.
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f1.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_",
                        "h.ManageNo_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Status_")) {
            // A status above -2 is matched exactly. -2 or lower means "any status above -1".
            if (headIn.getInt("Status_") > -2) {
                f1.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f1.byParam("h.Status_>-1");
            }
        }

        if (headIn.hasValue("MKFinish_")) {
            f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }

        if (headIn.hasValue("Class1_")) {
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f1.byField("ob.ProcCode_", headIn.getString("ProcCode_"));
        }

        f1.add("select ob.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*ob.SrcapNum_ as SrcapAmount");
        f1.add("from %s b", "OrdB");
        f1.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        if (headIn.hasValue("ProcCode_")) {
            // With a process filter, the day lines are joined on output instead of scrap. The loop
            // then sets SrcapAmount to OutNum_×InUP_, so the amount column holds output value in
            // that case.
            f1.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.OrdNo_=b.TBNo_ and ob.OrdIt_=b.It_ and ob.OutNum_<>0 and ob.Final_=1", "ProDayB");
        } else {
            f1.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.OrdNo_=b.TBNo_ and ob.OrdIt_=b.It_ and ob.SrcapNum_<>0 and ob.Final_=1", "ProDayB");
        }

        f1.add("inner join %s bp on bp.CorpNo_=ob.CorpNo_ and bp.Code_=ob.ProcCode_", "BOMProcess");

        f1.setOrderText("order by ob.TBNo_,ob.It_");
        f1.openReadonly();
        this.dataOut().appendDataSet(f1.dataSet());

        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        while (dataOut().fetch()) {
            if (headIn.hasValue("ProcCode_")) {
                this.dataOut().setValue("SrcapAmount", dataOut().getDouble("OutNum_") * dataOut().getDouble("InUP_"));
            }
            // The rate is a percentage rounded to one decimal. For example, 3 scrapped out of 40
            // gives 7.5. Rows with Num_=0 get no rate.
            if (dataOut().getDouble("Num_") != 0) {
                dataOut().setValue("SrcapRate_", Utils.roundTo(dataOut().getDouble("SrcapNum_") / dataOut().getDouble("Num_") * 100, -1));
            }
            if (!showInUP) {
                this.dataOut().setValue("InUP_", 0);
                this.dataOut().setValue("SrcapAmount", 0);
            }
        }
        return true;
    }

    /**
     * [详细报表]单据部门库存表
     */
    public boolean getDeptStockDetail() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.Final_", true);
        if (headIn.hasValue("DeptCode_")) {
            String deptCode = headIn.getString("DeptCode_").replace("\\", "\\\\").replace("'", "''");
            // Lines count for the department either as sender (DeptCode_) or as receiver
            // (TakeDept_).
            f.byParam(String.format("h.DeptCode_='%s' or h.TakeDept_='%s' ", deptCode, deptCode));
        }

        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("ProcCode_"))
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("DateFrom_"))
            f.byBetween("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,h.DeptCode_,h.TakeDept_,h.TB_");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName", deptName);

            // Requires DeptCode_ in the header; without it this comparison throws or matches
            // nothing. As sender, Num_ is shown as output. As receiver, the line's OutNum_ becomes
            // input. Other rows are zeroed.
            if (headIn.getString("DeptCode_").equals(this.dataOut().getString("DeptCode_"))) {
                this.dataOut().setValue("OutNum_", this.dataOut().getDouble("Num_"));
                this.dataOut().setValue("InNum_", 0);
            } else if (headIn.getString("DeptCode_").equals(this.dataOut().getString("TakeDept_"))) {
                this.dataOut().setValue("InNum_", this.dataOut().getDouble("OutNum_"));
                this.dataOut().setValue("OutNum_", 0);
            } else {
                this.dataOut().setValue("OutNum_", 0);
                this.dataOut().setValue("InNum_", 0);
            }
        }

        // 成品入库的数量单独处理
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TB_,b.TBNo_,b.It_,b.ProductCode_ as PartCode_,b.MakeNum_ as InNum_,b.Remark_,");
        cdsTmp.add("pi.Desc_,pi.Spec_,pi.Unit_ from %s b", "TranC2B");
        cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.ProductCode_", "PartInfo");
        // This query reads PartCode_, DateFrom_/DateTo_ and DeptCode_ without hasValue checks, so
        // all of them are expected in the request.
        cdsTmp.add("where b.CorpNo_='%s' and b.ProductCode_='%s' and b.Final_=1", this.getCorpNo(),
                headIn.getString("PartCode_").replace("\\", "\\\\").replace("'", "''"));
        cdsTmp.add("and h.TBDate_ between '%s' and '%s'", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        // Only BA and AM finished-goods receipts for the department are added, as input quantity.
        cdsTmp.add("and h.TB_ in ('%s','%s') and h.DeptCode_='%s'", TBType.BA.name(), TBType.AM.name(),
                headIn.getString("DeptCode_").replace("\\", "\\\\").replace("'", "''"));
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            // The appended rows have no process, output or scrap, so those columns are set
            // explicitly to keep the merged rows consistent.
            this.dataOut().append();
            this.dataOut().copyRecord(cdsTmp.current());
            this.dataOut().setValue("ProcName_", "");
            this.dataOut().setValue("OutNum_", 0);
            this.dataOut().setValue("SrcapNum_", 0);
        }
        return true;
    }

}
