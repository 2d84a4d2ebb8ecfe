/*
 * Maintains process price quotations, each a header in ProcDeputeH with lines in ProcDeputeB, and
 * reports on effective production daily reports stored in ProDayH and ProDayB. A quotation is
 * saved as a draft through Save, reached from append or modify. update_status then moves it
 * between draft (0), effective (1, Final_ true) and void (-1). Only effective quotations are read
 * by getProcDeputeUP, which prices report lines for updateOriUP, and by existOldTB, which flags
 * duplicate quotations in checkTBNo. The Search_* and report methods read filters from
 * dataIn().head(), build SQL and append the rows to dataOut(), then fill names for department,
 * process and person codes from batch caches.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.services.TAppPartStock;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope gives every Spring lookup a fresh instance. This matters because each service
 * method works on that instance's dataIn() and dataOut().
 */
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-12-27")
public class TAppProcDepute extends CustomService {

    /**
     * Totals effective report lines of one process per department, with an optional date range and
     * an optional department filter. For two corps the SQL recomputes the amount instead of
     * summing the stored Amount_.
     */
    public boolean Search_LineCost() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // stopRun throws when its condition is true, so a request without ProcCode_ ends here
        // before any query is built.
        DataValidateException.stopRun("制程代码不允许为空", !headIn.hasValue("ProcCode_"));

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        // Only TBDate_From is tested; once it is present, TBDate_To is read as the upper bound
        // without a check of its own.
        if (dataIn().head().hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (dataIn().head().hasValue("DeptCode_")) {
            // The department filter goes through byLink here, while Search_LineCostDetail filters
            // the same column with an exact byField.
            f.byLink(new String[]{"h.DeptCode_"}, headIn.getString("DeptCode_"));
        }
        // Only lines under effective report headers are counted.
        f.byField("h.Final_", true);
        f.add(
                "select h.DeptCode_,dt1.Name_ as DeptName_,sum(b.OutNum_) as Num_,"
        );
        // For corp 204008, lines of process 200007 are valued at round(Num1_*OriUP_,2) instead of
        // Amount_. For example, Num1_ 12 at OriUP_ 1.255 adds 15.06. Every other process adds its
        // stored Amount_, and Num1_ is totalled as an extra column.
        if ("204008".equals(getCorpNo())) {
            f.add("sum(b.Num1_) as Num1_,");
            f.add("sum(case when b.ProcCode_='200007' then round(b.Num1_*b.OriUP_,2) else b.Amount_ end) as Amount_");
        } else if ("204019".equals(getCorpNo())) {
            // 制程200008按重量*单价计算金额
            f.add("sum(b.Kilograms_) as Kilograms_,");
            // Same rule for corp 204019 keyed on weight: Kilograms_ 3.5 at OriUP_ 4.2 adds 14.7 to
            // the department total for process 200008.
            f.add("sum(case when b.ProcCode_='200008' then round(b.Kilograms_*b.OriUP_,2) else b.Amount_ end) as Amount_");
        } else {
            f.add("sum(b.Amount_) as Amount_");
        }

        f.add("from %s h", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        // Being an inner join, it drops report lines whose department code has no dept row, so
        // their amounts appear in no group.
        f.add("inner join %s dt1 on dt1.CorpNo_=h.CorpNo_ and dt1.Code_=h.DeptCode_", "dept");
        f.setOrderText("group by h.DeptCode_,dt1.Name_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Sums OutNum_ and Amount_ per technician over effective reports. The date range, technician
     * code and row limit are all optional.
     */
    public boolean Search_Technician() {
        DataRow headIn = dataIn().head();

        var f = new BuildQuery(this);

        //按条件
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("Technician_"))
            f.byField("b.Technician_", headIn.getString("Technician_"));
        // MaxRecord_ caps how many grouped rows come back.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // Excludes both NULL and empty technician codes, which would otherwise form one unnamed
        // group.
        f.byParam("ifnull(b.Technician_,'')<>''");
        f.byField("h.Final_", true);

        //按技术员统计生产数量
        f.add("select sum(b.OutNum_) as Num_,sum(b.Amount_) as Amount_,b.Technician_ ");
        f.add("from %s h inner join %s b on ", "ProDayH", "ProDayB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.setOrderText("group by b.Technician_");
        f.open();

        //技术员名称合并
        var dataOut = dataOut().appendDataSet(f.dataSet());
        // Builds a DeptEntity cache for the per-row name lookups below. The technician code itself
        // is the key passed to getOrDefault.
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // first() puts the cursor back at the start so the fetch() loop visits every row just
        // appended.
        dataOut.first();
        while (dataOut.fetch()) {
            var techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("Technician_"));
            dataOut.setValue("TechnicianName_", techDeptName);
        }
        return true;
    }

    /**
     * Lists the individual effective report lines of one technician with part description, spec,
     * unit and process name. The inner joins on PartInfo and BOMProcess leave out lines whose part
     * or process code has no row there.
     */
    public boolean Search_TechnicianDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Unlike the summary, this detail needs a technician code.
        DataValidateException.stopRun("技术员代码不允许为空", !headIn.hasValue("Technician_"));

        var f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("b.Technician_", headIn.getString("Technician_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.byField("h.Final_", true);

        f.add("select b.ProcCode_,h.DeptCode_,h.TBDate_,h.TBNo_,b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Volume_,bp.Name_ as ProcName_,");
        f.add("b.OutNum_ as Num_,b.OriUP_,b.Amount_,b.OrdNo_,b.OrdIt_,b.Num2_,b.Kilograms_,b.WatchStaff_,b.Technician_,b.MachineNo_");
        f.add("from %s h inner join %s b on ", "ProDayH", "ProDayB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s bp on ", "BOMProcess");
        f.add("bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_ ");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.OrdNo_,b.OrdIt_");
        f.open();

        DataSet dataOut = dataOut().appendDataSet(f.dataSet());
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        // Department, operator and technician codes are all resolved through the one dept cache
        // and written as DeptName_, WatchStaffName_ and TechnicianName_.
        while (dataOut.fetch()) {
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
            var watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("WatchStaff_"));
            dataOut().setValue("WatchStaffName_", watchDeptName);
            var techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("Technician_"));
            dataOut().setValue("TechnicianName_", techDeptName);
        }
        return true;
    }

    /**
     * Same grouping as Search_Technician, keyed on the WatchStaff_ column instead of Technician_.
     */
    public boolean Search_WatchStaff() {
        DataRow headIn = dataIn().head();

        var f = new BuildQuery(this);

        //按条件
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("WatchStaff_"))
            f.byField("b.WatchStaff_", headIn.getString("WatchStaff_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // Drops lines with a NULL or empty operator code, so no blank group appears.
        f.byParam("ifnull(b.WatchStaff_,'')<>''");
        f.byField("h.Final_", true);

        //按作业员统计生产数量
        f.add("select sum(b.OutNum_) as Num_,sum(b.Amount_) as Amount_,b.WatchStaff_ ");
        f.add("from %s h inner join %s b on ", "ProDayH", "ProDayB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.setOrderText("group by b.WatchStaff_");
        f.open();

        //作业员名称合并
        var dataOut = dataOut().appendDataSet(f.dataSet());
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            var watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("WatchStaff_"));
            dataOut.setValue("WatchStaffName_", watchDeptName);
        }
        return true;
    }

    /**
     * Line-level detail for one operator. Joins and name filling match the technician detail, with
     * the line number It_ added to the columns.
     */
    public boolean Search_WatchStaffDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // The operator code is required here, while the summary treats it as optional.
        DataValidateException.stopRun("作业员代码不允许为空", !headIn.hasValue("WatchStaff_"));

        var f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("b.WatchStaff_", headIn.getString("WatchStaff_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.byField("h.Final_", true);

        f.add("select b.ProcCode_,h.DeptCode_,h.TBDate_,h.TBNo_,b.It_,b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Volume_,bp.Name_ as ProcName_,");
        f.add("b.OutNum_ as Num_,b.OriUP_,b.Amount_,b.OrdNo_,b.OrdIt_,b.Num2_,b.Kilograms_,b.WatchStaff_,b.Technician_,b.MachineNo_");
        f.add("from %s h inner join %s b on ", "ProDayH", "ProDayB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s bp on ", "BOMProcess");
        f.add("bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_ ");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.OrdNo_,b.OrdIt_");
        f.open();

        DataSet dataOut = dataOut().appendDataSet(f.dataSet());
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        // Each row gets three names from the same dept cache, keyed by its department, operator
        // and technician codes.
        while (dataOut.fetch()) {
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
            var watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("WatchStaff_"));
            dataOut().setValue("WatchStaffName_", watchDeptName);
            var techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("Technician_"));
            dataOut().setValue("TechnicianName_", techDeptName);
        }
        return true;
    }

    /**
     * Lists the effective lines of one process with order management number, overdue amount and
     * linked work plan data. The inner joins on OrdB and OrdH drop lines without a matching order
     * line. BOMProcess is a left join, so an unknown process code only leaves ProcName_ null.
     */
    public boolean Search_LineCostDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("制程代码不允许为空", !headIn.hasValue("ProcCode_"));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Final_", true);

        f.add("select b.ProcCode_,bp.Name_ as ProcName_,h.DeptCode_,h.TakeDept_,b.It_,b.OverDays_,b.Remark_,");
        f.add("h.TBDate_,h.TBNo_,b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Volume_,b.Technician_,b.Num1_,");
        f.add("b.OutNum_ as Num_,b.OriUP_,b.OrdNo_,b.OrdIt_,b.Num2_,b.Kilograms_,b.WatchStaff_,b.MachineNo_,oh.ManageNo_,");
        // Applies the summary's special amount rules only when the requested process is the
        // special one, since every row here shares the ProcCode_ filter value.
        if ("204008".equals(getCorpNo()) && "200007".equals(headIn.getString("ProcCode_"))) {
            f.add("round(b.Num1_*b.OriUP_,2) as Amount_");
        } else if ("204019".equals(getCorpNo()) && "200008".equals(headIn.getString("ProcCode_"))) {
            f.add("round(b.Kilograms_*b.OriUP_,2) as Amount_");
        } else {
            f.add("b.Amount_");
        }
        f.add("from %s h", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        f.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        f.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and oh.TBNo_=ob.TBNo_", "OrdH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("left join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_,b.OrdNo_,b.OrdIt_");
        f.openReadonly();

        // One query object serves every row's work plan lookup in setWPData, which clears it
        // before each use.
        MysqlQuery ds = new MysqlQuery(this);

        DataSet dataOut = dataOut().appendDataSet(f.dataSet());
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
            var takeDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("TakeDept_"));
            dataOut().setValue("TakeDeptName_", takeDeptName);
            var watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("WatchStaff_"));
            dataOut().setValue("WatchStaffName_", watchDeptName);
            var techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("Technician_"));
            dataOut().setValue("TechnicianName_", techDeptName);

            //超期金额=金额*超期天数*3%
            dataOut.setValue("OverAmount", Utils.formatFloat("#.##", dataOut.getDouble("Amount_") * dataOut.getInt("OverDays_") * 0.03));

            //带出备注中工时单的数量与日期
            setWPData(dataOut, ds, dataOut.getString("Remark_"));
        }
        return true;
    }

    /**
     * Fills WKNum_ and WKDate_ on the current row. An empty remark, or one not starting with WK,
     * gets 0 and an empty string without any query. A WK remark that matches no WorkPlan row gets
     * the same defaults through the eof() checks below.
     */
    private void setWPData(DataSet dataOut, MysqlQuery ds, String remark) {
        if (Utils.isEmpty(remark) || !remark.startsWith("WK")) {
            dataOut.setValue("WKNum_", 0);
            dataOut.setValue("WKDate_", "");
            return;
        }
        //根据工时单号查对应的工时
        ds.clear();
        ds.add("select TBDate_,Num_ from %s", "WorkPlan");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", remark).build();
        ds.openReadonly();
        //赋值给dataOut
        dataOut.setValue("WKNum_", ds.eof() ? 0 : ds.getDouble("Num_"));
        dataOut.setValue("WKDate_", ds.eof() ? "" : ds.getFastDate("TBDate_"));
    }

    /**
     * Totals effective report lines per department and process. The department comes from joining
     * dept on the first eight characters of h.DeptCode_. Every report whose code shares those
     * eight characters is therefore grouped and named under the dept row with that eight-character
     * code.
     */
    public boolean Search_ProcCost() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("DeptCode_")) {
            // The department filter still tests the full h.DeptCode_, before the eight-character
            // folding in the join.
            f.byLink(new String[]{"h.DeptCode_"}, headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ProcCode_"))
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.byField("h.Final_", true);
        f.add("select dt.Code_ as DeptCode_,b.ProcCode_, dt.Name_ as DeptName_,bp.Name_ as ProcName_,sum(b.OutNum_) as Num_,");
        // Same corp-specific amount rules as Search_LineCost, here applied within each department
        // and process group.
        if ("204008".equals(getCorpNo())) {
            f.add("sum(b.Num1_) as Num1_,");
            //制程200007按Num1_*单价计算金额
            f.add("sum(case when b.ProcCode_='200007' then round(b.Num1_*b.OriUP_,2) else b.Amount_ end) as Amount_");
        } else if ("204019".equals(getCorpNo())) {
            // 制程200008按重量*单价计算金额
            f.add("sum(b.Kilograms_) as Kilograms_,");
            f.add("sum(case when b.ProcCode_='200008' then round(b.Kilograms_*b.OriUP_,2) else b.Amount_ end) as Amount_");
        } else {
            f.add("sum(b.Amount_) as Amount_");
        }
        f.add("from %s h", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        // A code shorter than eight characters is compared whole by left(), so it joins to its own
        // dept row.
        f.add("inner join %s dt on dt.CorpNo_=h.CorpNo_ and dt.Code_=left(h.DeptCode_,8)", "dept");
        // A left join keeps lines whose process code has no BOMProcess row; their ProcName_ is
        // null.
        f.add("left join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");
        // Names are in the group by so they can be selected alongside the codes.
        f.setOrderText("group by dt.Code_,b.ProcCode_,dt.Name_,bp.Name_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Lists quotation headers. A Status_ above -2 matches exactly, so 0 gives drafts, 1 effective
     * and -1 void. A Status_ of -2 or lower selects every header with Status_ above -1, meaning
     * drafts and effective together.
     */
    public boolean Search_ProcDepute() {
        DataRow headIn = dataIn().head();

        BuildQuery sql = new BuildQuery(this);
        if (headIn.hasValue("DeptCode_")) {
            sql.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            sql.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2)
                sql.byField("h.Status_", headIn.getInt("Status_"));
            else
                sql.byParam("Status_>-1");
        }
        if (headIn.hasValue("Proc_")) {
            // Proc_ is matched against both the process name and the process code.
            sql.byLink(new String[]{"bom.Name_", "h.ProcCode_"}, headIn.getString("Proc_"));
        }
        // When ShowAllCus is on, the AppUser_ sent by the caller is the filter. Otherwise the list
        // is limited to quotes the current user applied for.
        if (ShowAllCus.isOn(this))
            sql.byField("h.AppUser_", headIn.getString("AppUser_"));
        else
            sql.byField("h.AppUser_", getUserCode());
        if (headIn.hasValue("TBDate_From"))
            sql.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("MaxRecord_"))
            sql.setMaximum(headIn.getInt("MaxRecord_"));
        sql.byField("h.CorpNo_", getCorpNo());
        sql.add("select h.CorpNo_,h.TB_,h.TBNo_,h.TBDate_,h.DeptCode_,h.ProcCode_,bom.Name_ as ProcName_,");
        sql.add("h.ManageNo_,h.Remark_,h.Status_,h.Final_,h.UpdateUser_,h.UpdateDate_,");
        sql.add("h.AppUser_,h.AppDate_ from %s h ", "ProcDeputeH");
        sql.add("left join %s bom on h.ProcCode_=bom.Code_ and h.CorpNo_=bom.CorpNo_", "BOMProcess");
        // open() returns the query itself, which is then appended to the output.
        MysqlQuery cdsTmp = sql.open();

        DataSet dataOut = dataOut().appendDataSet(cdsTmp);
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        // Department names come from the cache, since this query joins only BOMProcess.
        while (dataOut.fetch()) {
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }
        return true;
    }

    /**
     * Loads one quotation for display: the header with department, applicant and updater names
     * plus tax data for outsourced departments, and the lines with a formatted flow capacity.
     * OpenTranDetail is called with AllowEof true, so an unknown TBNo_ raises no
     * TBNoNotFindException there.
     */
    public boolean download() throws TBNoNotFindException, SupNotFindException, DataQueryException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String ATBNo = dataIn().head().getString("TBNo_");
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);

        dataOut().head().copyValues(cdsTranH.current());
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // isDepute raises DataQueryException when this code has no dept row.
        var deptCode = cdsTranH.getString("DeptCode_");
        var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
        dataOut().head().setValue("DeptName_", deptName);

        // 获取税种
        if (isDepute(deptCode)) {
            // For a department flagged Depute_, the department code is also used as the
            // SupInfoEntity key. A missing supplier raises SupNotFindException, otherwise its tax
            // type and rate go into the head.
            var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, deptCode).orElseThrow(() -> new SupNotFindException(deptCode));
            dataOut().head().setValue("TaxType_", supInfo.getTaxType_());
            dataOut().head().setValue("TaxRate_", supInfo.getTaxRate_());
            dataOut().head().setValue("Depute_", true);
        }
        // 取申请人
        String appUser = cdsTranH.getString("AppUser_");
        // User names are resolved through the UserList cache rather than a join.
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        //取更新人
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));

        while (cdsTranB.fetch()) {
            // Builds start-end：capacity; for example FlowStart_ 1, FlowEnd_ 100 and FlowCapacity_
            // 0.5 give 1-100：0.5. The value is written into cdsTranB before that set is appended,
            // so the column reaches dataOut.
            cdsTranB.setValue("FlowCapacity", String.format("%s-%s：%s", cdsTranB.getLong("FlowStart_"), cdsTranB.getLong("FlowEnd_"), cdsTranB.getDouble("FlowCapacity_")));
        }

        dataOut().appendDataSet(cdsTranB);

        return true;
    }

    /**
     * Returns the Depute_ flag of the department row. A code with no dept row throws
     * DataQueryException instead of returning false.
     */
    private boolean isDepute(String deptCode) throws DataQueryException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "dept");
        cdsTmp.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", deptCode).build();
        cdsTmp.open();
        if (cdsTmp.eof()) {
            throw new DataQueryException(String.format("部门代码 %s 不存在！", deptCode));
        }
        return cdsTmp.getBoolean("Depute_");
    }

    /**
     * Opens one quotation's header and lines with display columns: process name from BOMProcess
     * and part description, spec and unit from PartInfo. With AllowEof false a missing header
     * throws TBNoNotFindException. The lines are opened either way, and the PartInfo inner join
     * hides lines whose part has no row.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add(
                "select psh.CorpNo_,psh.TB_,psh.TBNo_,psh.TBDate_,psh.DeptCode_,psh.ManageNo_,psh.Remark_,psh.Final_,psh.UpdateUser_,psh.UpdateDate_," +
                        "psh.ProcCode_,psh.AppUser_,psh.AppDate_,psh.Status_,bom.Name_ as ProcName_ from %s psh left join %s " +
                        "bom on psh.ProcCode_=bom.Code_ and psh.CorpNo_=bom.CorpNo_",
                "ProcDeputeH", "BOMProcess");
        // Restricting to the current corp keeps documents of other corps with the same number out
        // of the result.
        cdsTranH.addWhere().eq("psh.CorpNo_", getCorpNo()).eq("psh.TBNo_", ATBNo).build();
        cdsTranH.open();
        if (!AllowEof) {
            if (cdsTranH.eof())
                throw new TBNoNotFindException(ATBNo);
        }

        cdsTranB.clear();
        cdsTranB.add(
                "select pi.Desc_,pi.Spec_,pi.Unit_,psb.CorpNo_,psb.TBNo_,psb.It_,psb.MinNum_,psb.MaxNum_,psb.TaxUP_,psb.FlowCapacity_," +
                        "psb.FlowStart_,psb.FlowEnd_,psb.QualityA_,psb.QualityB_,psb.QualityC_,psb.PartCode_,psb.OriUP_,psb.Remark_," +
                        "psb.Final_ from %s psb inner join %s pi on " +
                        "psb.CorpNo_=pi.CorpNo_ and psb.PartCode_=pi.Code_",
                "ProcDeputeB", "PartInfo");
        cdsTranB.addWhere().eq("psb.CorpNo_", getCorpNo()).eq("psb.TBNo_", ATBNo).build();
        cdsTranB.open();
    }

    /**
     * Opens the same header and lines with select * on the base tables alone. Save and the three
     * status methods open through this variant and then edit and post the rows.
     */
    private void OpenTranDetail_1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "ProcDeputeH");
        cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranH.open();
        if (!AllowEof) {
            if (cdsTranH.eof())
                throw new TBNoNotFindException(ATBNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select * from %s", "ProcDeputeB");
        cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranB.open();
    }

    public boolean append() throws TBNoNotFindException, DataException {
        // Needs insert permission on make.stdcost.other; modify checks update permission on the
        // same key before the shared Save.
        if (!SecurityPolice.check(this, "make.stdcost.other", "insert")) {
            return fail("权限不足，您没有加工报价单新增权限");
        }
        return Save();
    }

    public boolean modify() throws TBNoNotFindException, DataException {
        // Only the permission checked differs from append; both end in Save.
        if (!SecurityPolice.check(this, "make.stdcost.other", "update")) {
            return fail("权限不足，您没有加工报价单修改权限");
        }
        return Save();
    }

    /**
     * Saves a draft quotation, header and lines, in one transaction and returns the reloaded
     * document. tx.commit() is the last step, so any exception thrown on the way leaves the block
     * before commit.
     */
    public boolean Save() throws TBNoNotFindException, DataValidateException, DataQueryException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataRow headIn = dataIn().head();
            // Rejects input already marked effective; the stored header's own flag is checked
            // again once it is loaded.
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException("调用错误，不能保存已生效的数据！");

            // Only existence of the department matters; the found entity is discarded.
            EntityQuery.findOne(this, DeptEntity.class, headIn.getString("DeptCode_")).orElseThrow(() -> new DataQueryException("部门名称不存在，请检查您的输入或退出系统再试一次！"));

            String TBNo = headIn.getString("TBNo_");
            // Only an empty string triggers numbering. The new number comes from BuildTBNo for
            // type CE, and TB_ is set to the same type below.
            if ("".equals(TBNo))
                TBNo = BuildTBNo.CreateOfTB(this, TBType.CE);

            OpenTranDetail_1(cdsTranH, cdsTranB, TBNo, true);
            // A new header starts as draft 0, not final, with applicant and application time.
            // Those two are set only here and stay untouched on later edits.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("Status_", 0);
                cdsTranH.setValue("Final_", false);
                cdsTranH.setValue("AppUser_", getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
            } else {
                // Catches a header that became effective after the caller loaded it.
                if (cdsTranH.getBoolean("Final_"))
                    throw new DataValidateException("调用错误，不能保存已生效的数据！");
                cdsTranH.edit();
            }
            cdsTranH.setValue("CorpNo_", getCorpNo());
            // Only these five fields come from input; corp, type, number and update stamp are
            // always set by the service.
            cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "ManageNo_", "DeptCode_", "ProcCode_", "Remark_"});
            cdsTranH.setValue("TB_", TBType.CE.name());
            cdsTranH.setValue("TBNo_", TBNo);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // dataIn().size() counts line rows, so 999 lines are accepted and 1000 rejected. The
            // header was already posted, but the throw skips the commit.
            if (dataIn().size() >= 1000) {
                throw new DataQueryException("单身记录超过1000笔，不允许保存，请您分多张单据保存！");
            } else {
                DataSet dataIn = dataIn();
                for (cdsTranB.first(); cdsTranB.eof() == false; ) {
                    if (dataIn.locate("It_", cdsTranB.getInt("It_")))
                        cdsTranB.next();
                    else
                        cdsTranB.delete();
                }
                // Second pass edits the stored line with the same It_ or appends a new non-final
                // line. For example, input It_ 4 with no stored match is appended with this corp
                // and number.
                for (dataIn.first(); dataIn.eof() == false; dataIn.next()) {
                    if (cdsTranB.locate("It_", dataIn.getInt("It_")))
                        cdsTranB.edit();
                    else {
                        cdsTranB.append();
                        cdsTranB.setValue("CorpNo_", getCorpNo());
                        cdsTranB.setValue("TBNo_", TBNo);
                        cdsTranB.setValue("Final_", false);
                    }
                    cdsTranB.copyRecord(dataIn.current(), new String[]{"It_", "PartCode_", "OriUP_", "Remark_"});
                    // TaxUP_ is written for every line, whether or not the input row carries it.
                    cdsTranB.setValue("TaxUP_", dataIn.getDouble("TaxUP_"));
                    // The optional numbers are written only when present, so an edit that omits
                    // one keeps the stored value.
                    if (dataIn.current().hasValue("MinNum_"))
                        cdsTranB.setValue("MinNum_", dataIn.getDouble("MinNum_"));
                    if (dataIn.current().hasValue("MaxNum_"))
                        cdsTranB.setValue("MaxNum_", dataIn.getDouble("MaxNum_"));
                    if (dataIn.current().hasValue("QualityA_"))
                        cdsTranB.setValue("QualityA_", dataIn.getDouble("QualityA_"));
                    if (dataIn.current().hasValue("QualityB_"))
                        cdsTranB.setValue("QualityB_", dataIn.getDouble("QualityB_"));
                    if (dataIn.current().hasValue("QualityC_"))
                        cdsTranB.setValue("QualityC_", dataIn.getDouble("QualityC_"));
                    if (dataIn.current().hasValue("FlowCapacity_"))
                        cdsTranB.setValue("FlowCapacity_", dataIn.getDouble("FlowCapacity_"));
                    if (dataIn.current().hasValue("FlowStart_"))
                        cdsTranB.setValue("FlowStart_", dataIn.getDouble("FlowStart_"));
                    if (dataIn.current().hasValue("FlowEnd_"))
                        cdsTranB.setValue("FlowEnd_", dataIn.getDouble("FlowEnd_"));
                    cdsTranB.post();
                }
            }
            // Reopens with AllowEof false, so the just-posted header must be found. The reply then
            // carries the joined display columns rather than the raw select * rows.
            OpenTranDetail(cdsTranH, cdsTranB, TBNo, false);
            dataOut().head().copyValues(cdsTranH.current());
            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
            dataOut().head().setValue("DeptName_", deptName);
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    /**
     * Changes a quotation's status in one transaction: -1 voids, 0 cancels back to draft and 1
     * confirms. Any other value throws before commit.
     */
    public boolean update_status() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            int Status = dataIn().head().getInt("Status_");
            String TBNo = dataIn().head().getString("TBNo_");
            switch (Status) {
                case -1:
                    UpdateStatus3(cdsTranH, cdsTranB, TBNo);
                    break;
                case 0:
                    UpdateStatus0(cdsTranH, cdsTranB, TBNo);
                    break;
                case 1:
                    UpdateStatus1(cdsTranH, cdsTranB, TBNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(Status));
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Cancels an effective quotation back to draft. The header and every line lose Final_, then
     * the header and lines are uploaded through SyncERP as TranCE and the action is logged.
     */
    private void UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, DataValidateException {
        OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo, false);
        // 权限检查
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        // Permission is checked after loading, so an unknown number raises TBNoNotFindException
        // before any permission message.
        DataValidateException.stopRun("您没有加工报价单撤销权限，不允许撤销！", !ps.isCancel());

        // Draft and void headers are both refused here, so only other statuses reach the edit
        // below.
        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException("不可以重复撤消单据！");
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // Each line is edited and posted on its own to clear Final_.
        for (cdsTranB.first(); cdsTranB.eof() == false; cdsTranB.next()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }
        // The upload package has the header values in its head and the lines as rows; the caller's
        // dataIn() is passed along too.
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranCE", ds);
        // 记录操作日志
        String tempStr = String.format("%s 撤销了生效状态的加工报价单 %s", getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Confirms a draft quotation. The header is set to status 1 and Final_ and posted before the
     * lines are checked. A line that fails throws inside update_status's transaction, so the
     * commit is skipped.
     */
    private void UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, DataValidateException {
        OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo, false);
        // 权限检查
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        // Needs finish permission, then refuses effective headers, void headers and quotes with no
        // lines.
        DataValidateException.stopRun("您没有加工报价单生效权限，不允许生效！", !ps.isFinish());

        DataValidateException.stopRun("不可以重复确认单据！", cdsTranH.getInt("Status_") == 1);
        DataValidateException.stopRun("此单据已作废，不允许确认！", cdsTranH.getInt("Status_") == -1);
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", cdsTranB.eof());
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        // With UpdateTBDateToEffectiveDate on, the document date becomes the confirmation day.
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        var verification = new DataSet();
        for (cdsTranB.first(); cdsTranB.eof() == false; cdsTranB.next()) {
            // Each line needs a nonzero OriUP_; the message names the failing line number.
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException(String.format("序 %d 单身价格为0，不允许生效！",
                        cdsTranB.getInt("It_")));
            }
            //校验同料号最小批次及最大批次不能相同
            final var partCode = cdsTranB.getString("PartCode_");
            final var minNum = cdsTranB.getString("MinNum_");
            final var maxNum = cdsTranB.getString("MaxNum_");
            if (SupplyQuotationGrade.isOn(this) && verification.locate("PartCode_;MinNum_;MaxNum_", new Object[]{partCode, minNum, maxNum})) {
                throw new DataValidateException(String.format("序 %d 和序 %d 最小批次及最大批次相同，不允许生效！", cdsTranB.getInt("It_"), verification.getInt("It_")));
            } else {
                verification.append().copyRecord(cdsTranB.current());
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
        }
        // Same SyncERP upload as in cancel, now carrying the effective header and lines.
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranCE", ds);
        // 记录操作日志
        String tempStr = String.format("%s 确认了草稿状态的加工报价单 %s", getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Voids a draft quotation. An effective header is refused, so it has to be cancelled first.
     * Only the header changes: lines keep their Final_ values and no SyncERP upload happens.
     */
    private void UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, DataValidateException {
        OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo, false);
        // 权限检查
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        // Needs the recycle permission on make.stdcost.other.
        DataValidateException.stopRun("您没有加工报价单作废权限，不允许作废！", !ps.isRecycle());

        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以重复作废单据！");
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // 记录操作日志
        String tempStr = String.format("%s 作废了草稿状态的加工报价单 %s", getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Lists quotation lines across documents with part data, plus department and process names
     * from caches. Status_ -2 means every status above -1, and any other value is an exact match.
     * Search_ProcDepute, by contrast, also treats values below -2 as above -1.
     */
    public boolean Search_ProcDeputeBDetail() {
        BuildQuery sql = new BuildQuery(this);
        sql.byField("h.CorpNo_", getCorpNo());
        if (dataIn().head().hasValue("DeptCode_")) {
            sql.byField("h.DeptCode_", dataIn().head().getString("DeptCode_"));
        }
        if (dataIn().head().hasValue("TBNo_")) {
            sql.byField("h.TBNo_", dataIn().head().getString("TBNo_"));
        }
        if (dataIn().head().hasValue("Status_")) {
            if (dataIn().head().getInt("Status_") == -2)
                sql.byParam("h.Status_>-1");
            else
                sql.byField("h.Status_", dataIn().head().getInt("Status_"));
        }
        // Same applicant rule as Search_ProcDepute: the caller's AppUser_ with ShowAllCus on,
        // otherwise the current user.
        if (ShowAllCus.isOn(this))
            sql.byField("h.AppUser_", dataIn().head().getString("AppUser_"));
        else
            sql.byField("h.AppUser_", getUserCode());
        if (dataIn().head().hasValue("TBDate_From"))
            sql.byBetween("h.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        if (dataIn().head().hasValue("ProcCode_"))
            sql.byField("h.ProcCode_", dataIn().head().getString("ProcCode_"));
        // SearchText_ has its * characters removed before TAppPartStock.AddSearch builds a part
        // search clause on alias pi. The Utils.copy of that clause from position 1 is what gets
        // added.
        if (dataIn().head().hasValue("SearchText_") && dataIn().head().getString("SearchText_") != null && !"".equals(dataIn().head().getString("SearchText_"))) {
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(dataIn().head().getString("SearchText_"), "*", ""));
            sql.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        if (dataIn().head().hasValue("MaxRecord_"))
            sql.setMaximum(dataIn().head().getInt("MaxRecord_"));
        sql.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.OriUP_,b.Remark_,b.Final_,");
        sql.add("pi.Desc_,pi.Spec_,pi.Unit_,h.DeptCode_,h.ProcCode_,pi.PartType_,b.MaxNum_,b.MinNum_ ");
        sql.add("from %s h inner join %s b on ", "ProcDeputeH", "ProcDeputeB");
        sql.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        sql.add("inner join %s pi on ", "PartInfo");
        sql.add("pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ");

        sql.open();
        DataSet dataOut = dataOut().appendDataSet(sql.dataSet());

        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // ProcName_ is filled from the BomProcessEntity cache, since this query has no BOMProcess
        // join.
        var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            var procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("ProcCode_"));
            dataOut.setValue("ProcName_", procName);
        }
        return true;
    }

    /**
     * Returns the lines of one quotation whose part already has an effective quote under another
     * number for the same department and process. Each kept line carries TBNos listing those
     * matches; lines without such a match are removed.
     */
    public boolean checkTBNo() throws DataValidateException, TBNoNotFindException {
        final var headIn = dataIn().head();
        final var tbNo = headIn.getString("TBNo_");
        // Only an empty string is refused here; an unknown number still opens with AllowEof true
        // and yields no lines.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        final var dsH = new MysqlQuery(this);
        final var dsB = new MysqlQuery(this);
        OpenTranDetail(dsH, dsB, tbNo, true);

        final var deptCode = dsH.getString("DeptCode_");
        final var procCode = dsH.getString("ProcCode_");

        dataOut().appendDataSet(dsB);
        dataOut().first();
        while (dataOut().fetch()) {
            // delete() steps the fetch position back, so fetch() goes on with the row that
            // followed the removed one.
            if (!existOldTB(dataOut(), deptCode, procCode, tbNo)) {
                dataOut().delete();
            }
        }
        return true;
    }

    /**
     * Reprices production report lines. Each input row names a report line (TBNo_, It_) and the
     * department, process, part and quantity used for getProcDeputeUP. A nonzero price rewrites
     * OriUP_ and sets Amount_ = OutNum_ * price, so OutNum_ 40 at 2.5 gives 100. A zero price or
     * an unknown line leaves the report line as it was.
     */
    public boolean updateOriUP() throws DataValidateException {
        final var dataIn = dataIn();
        // Refuses an empty input set before any lookup.
        DataValidateException.stopRun("更新数据为空，无法执行！", dataIn.eof());

        // One query object is reused for every line, cleared before each lookup.
        MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {
            final var partCode = dataIn.getString("PartCode_");
            final var procCode = dataIn.getString("ProcCode_");
            final var deptCode = dataIn.getString("DeptCode_");
            final var num = dataIn.getDouble("Num_");

            final var oriUP = getProcDeputeUP(deptCode, procCode, partCode,num);
            if (oriUP != 0) {
                final var tbNo = dataIn.getString("TBNo_");
                final var it = dataIn.getInt("It_");

                ds.clear();
                ds.add("select * from %s", "ProDayB");
                ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                ds.open();
                if (!ds.eof()) {
                    ds.edit();
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("Amount_", ds.getDouble("OutNum_") * oriUP);
                    ds.post();
                }
            }
        }
        return true;
    }

    /**
     * Price lookup in which the first hit wins. First, for corp 164003 only, the price on the
     * latest effective report line for the same part, process and department. Next, the latest
     * effective quote line for that department, process and part, optionally within its batch
     * range. Last, the BOM route price ProcUP_, which is not tried for corp 131001. An empty
     * process code returns 0, and 0 means no price.
     */
    private double getProcDeputeUP(String deptCode, String procCode, String partCode, double num) {
        if ("".equals(procCode))
            return 0;
        double result = 0;

        /*
        * 只针对特殊公司，上次生产的联动，部门代码、制程代码、料号相同才关联
        */
        if ("164003".equals(getCorpNo())) {
            // setMaximum(1) with the date-descending order keeps only the newest report line. Its
            // price is returned even when it is 0, which skips both later lookups.
            final var dsOP = new MysqlQuery(this);
            dsOP.setMaximum(1);
            dsOP.add("select b.OriUP_ from %s b", "ProDayB");
            dsOP.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ProDayH");
            dsOP.addWhere()
                    .eq("b.CorpNo_", getCorpNo())
                    .eq("b.PartCode_", partCode)
                    .eq("b.ProcCode_", procCode)
                    .eq("b.Final_", true)
                    .eq("h.DeptCode_", deptCode)
                    .build();
            dsOP.add("order by h.TBDate_ desc");
            dsOP.openReadonly();
            if (!dsOP.eof()) {
                return dsOP.getDouble("OriUP_");
            }
        }

        var f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.DeptCode_", deptCode);
        f.byField("h.ProcCode_", procCode);
        f.byField("h.Final_", true);
        f.byField("b.PartCode_", partCode);

        //根据料号对应批次寻价
        if (num > 0 && SupplyQuotationGrade.isOn(this)) {
            // %f prints num with six decimals, so 150 becomes 150.000000 between MinNum_ and
            // MaxNum_. The range applies only for a positive num with the option on; otherwise any
            // batch range matches.
            f.byParam(String.format("%f between MinNum_ and MaxNum_", num));
        }

        f.add("select OriUP_ from %s h", "ProcDeputeH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        // Newest document date first, with ties decided by the newest update time.
        f.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        f.openReadonly();
        if (!f.dataSet().eof()) {
            result = f.dataSet().getDouble("OriUP_");
        } else if ("131001".equals(getCorpNo())) {
            result = 0;
        }
        // Falls back to the BOM route price only when nothing nonzero was found and the corp is
        // not 131001.
        if (result == 0 && !"131001".equals(getCorpNo())) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select l2.ProcUP_ from %s b", "BOMB");
            ds.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
            ds.addWhere()
                    .eq("b.CorpNo_", getCorpNo())
                    .eq("b.PartCode_", partCode)
                    .eq("l2.ProcCode_", procCode)
                    .eq("b.Final_", true)
                    .build();
            ds.openReadonly();
            // The first matching BOM line supplies the price.
            if (!ds.eof())
                result = ds.getDouble("ProcUP_");
        }
        return result;
    }

    /**
     * Looks for effective quote lines under another number for the current row's part, the same
     * department and the same process. Matches are written to TBNos as TBNo-It pairs joined by
     * semicolons, so matches (A,1) and (B,2) give A-1;B-2. Returns false and writes nothing when
     * there is no match.
     */
    private boolean existOldTB(DataSet dataOut, String deptCode, String procCode, String tbNo) {
        final var partCode = dataOut.getString("PartCode_");
        final var ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_ from %s b", "ProcDeputeB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeH");
        ds.addWhere()
                .eq("b.CorpNo_", getCorpNo())
                .eq("b.PartCode_", partCode)
                .neq("b.TBNo_", tbNo)
                .eq("h.DeptCode_", deptCode)
                .eq("h.ProcCode_", procCode)
                .eq("h.Final_", true)
                .build();
        ds.open();
        // Returning before the loop means the substring below always runs on a non-empty builder.
        if (ds.eof()) return false;

        final var tbNos = new StringBuilder();
        while (ds.fetch()) {
            tbNos.append(ds.getString("TBNo_")).append("-").append(ds.getString("It_")).append(";");
        }
        // Drops the trailing semicolon added after the last pair.
        dataOut.setValue("TBNos", tbNos.substring(0, tbNos.length() - 1));
        return true;
    }

    /**
     * Scrap and loss report for one department's work plans. Each work plan is joined to its order
     * line and order header, to the effective report lines whose Remark_ equals the work plan
     * number, and to BOM material data. The department is required.
     */
    public boolean searchSrcap() throws DataValidateException {
        final var headIn = dataIn().head();
        final var deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("请选择部门查询！", Utils.isEmpty(deptCode));

        final var f = new BuildQuery(this);
        f.byField("wp.CorpNo_", getCorpNo());
        // Unlike most searches here, the work plan date range is applied without checking whether
        // it was sent.
        f.byBetween("wp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("wp.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"ob.PartCode_", "ob.Desc_", "ob.Spec_"}, headIn.getString("SearchText_"));
        }
        // The report date range applies only when both bounds are present.
        if (headIn.hasValue("OPDate_From") && headIn.hasValue("OPDate_To")) {
            f.byBetween("oph.TBDate_", headIn.getFastDate("OPDate_From"), headIn.getFastDate("OPDate_To"));
        }
        if (headIn.hasValue("ProcCode_"))
            f.byField("opb.ProcCode_", headIn.getString("ProcCode_"));
        f.byField("oph.DeptCode_", deptCode);
        f.add("select wp.TBNo_,wp.TBDate_,wp.Num_,wp.BackNum_,ob.PartCode_,ob.Desc_,ob.Spec_,oh.ManageNo_,oph.TBNo_ as OPNo_,");
        // For each row: AvaiNum_ = (Num_-BackNum_)*0.15, LoseNum_ = Num_-OutNum_-BackNum_ and
        // ReduceNum_ = LoseNum_-AvaiNum_. For example, Num_ 100, BackNum_ 10 and OutNum_ 80 give
        // 13.5, 10 and -3.5.
        f.add("((wp.Num_-wp.BackNum_)*0.15) as AvaiNum_,opb.OutNum_,opb.SrcapNum_,(wp.Num_-opb.OutNum_-wp.BackNum_) as LoseNum_,");
        f.add("(wp.Num_-opb.OutNum_-wp.BackNum_-((wp.Num_-wp.BackNum_)*0.15)) as ReduceNum_,oph.TBDate_ as OPDate_,");
        f.add("opb.Amount_,opb.OverDays_,s.Desc_ as SDesc,s.Spec_ as SSpec,s.Unit_ as SUnit,s.InUP_,s.LPartCode_,opb.OriUP_");
        f.add("from %s wp", "WorkPlan");
        f.add("inner join %s ob on wp.CorpNo_=ob.CorpNo_ and wp.OrdNo_=ob.TBNo_ and wp.OrdIt_=ob.It_", "OrdB");
        f.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        f.add("inner join %s opb on wp.CorpNo_=opb.CorpNo_ and wp.TBNo_=opb.Remark_ and opb.Final_=1", "ProDayB");
        f.add("inner join %s oph on opb.CorpNo_=oph.CorpNo_ and oph.TBNo_=opb.TBNo_", "ProDayH");
        // The subquery lists effective BOM lines with their material part codes and PartInfo data.
        // As a left join it keeps work plans with no BOM, and a part with several materials yields
        // one row per material.
        f.add("left join(select b.CorpNo_,b.PartCode_,l1.PartCode_ as LPartCode_,p.Desc_,p.Spec_,p.Unit_,p.InUP_");
        f.add("from %s b inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOMB", "BOML1");
        f.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        // The corp number is formatted straight into the subquery and join text.
        f.add("where b.CorpNo_='%s' and b.Final_=1", getCorpNo());
        f.add(")s on s.CorpNo_='%s' and s.PartCode_=ob.PartCode_", getCorpNo());
        f.setOrderText("order by wp.TBDate_,wp.TBNo_");
        f.openReadonly();
        final var data = f.dataSet();
        // Rows of the same work plan are merged as follows. The first keeps its computed values,
        // and each later row subtracts its OutNum_ from that first row's LoseNum_ and ReduceNum_.
        // The later row is then appended with LoseNum_, BackNum_, AvaiNum_ and ReduceNum_ set to
        // 0. Continuing the example, a second report of 5 turns the first row into 5 and -8.5.
        while (data.fetch()) {
            if (dataOut().locate("TBNo_", data.getString("TBNo_"))) {
                dataOut().setValue("LoseNum_", dataOut().getDouble("LoseNum_") - data.getDouble("OutNum_"));
                dataOut().setValue("ReduceNum_", dataOut().getDouble("ReduceNum_") - data.getDouble("OutNum_"));
                data.setValue("LoseNum_", 0);
                data.setValue("BackNum_", 0);
                data.setValue("AvaiNum_", 0);
                data.setValue("ReduceNum_", 0);
                dataOut().append().copyRecord(data.current());
            } else {
                dataOut().append().copyRecord(data.current());
            }
            // Runs on the row just appended, which append() left as the current row; the rate is
            // the same 3% per overdue day.
            dataOut().setValue("OverAmount", Utils.formatFloat("#.##", dataOut().getDouble("Amount_") * dataOut().getInt("OverDays_") * 0.03));
            // UseDay is the number of days from the work plan date to the report date.
            dataOut().setValue("UseDay", dataOut().getFastDate("OPDate_").subtract(Datetime.DateType.Day, dataOut().getFastDate("TBDate_")));
        }
        return true;
    }

    /**
     * Sets one new price on the selected report lines. Each line found gets Amount_ = price *
     * OutNum_, so 3.2 on OutNum_ 50 gives 160, and a Year1 history entry that records the remark.
     */
    public boolean changeOriUP() throws DataValidateException {
        final var dataIn = dataIn();
        final var headIn = dataIn.head();
        final var oriUP = headIn.getDouble("OriUP_");
        final var remark = headIn.getString("Remark_");

        // A zero price, an empty remark and an empty selection are each refused before any line is
        // touched.
        DataValidateException.stopRun("变更单价不允许为0！", oriUP == 0);
        DataValidateException.stopRun("变更备注不允许为空！", Utils.isEmpty(remark));
        DataValidateException.stopRun("变更数据不允许为空，请先勾选！", dataIn.eof());

        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            final var tbNo = dataIn.getString("TBNo_");
            final var it = dataIn.getInt("It_");

            ds.clear();
            ds.add("select * from %s", "ProDayB");
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
            ds.open();
            // A line that no longer exists is skipped without a history entry.
            if (!ds.eof()) {
                ds.edit();
                ds.setValue("OriUP_", oriUP);
                ds.setValue("Amount_", oriUP * ds.getDouble("OutNum_"));
                ds.post();

                HistoryLevel.Year1.append(this, String.format("%s 变更了%s-%s的单价，备注：%s", getSession().getUserName(), tbNo, it, remark));
            }
        }
        return true;
    }

    /**
     * Operator production detail over report lines whose own Final_ is set, defaulting to 100
     * rows. Department and process names come from caches, and the operator name from the dept row
     * joined on the operator code.
     */
    public boolean watchStaffDetail() {
        // 获取headIn
        DataRow headIn = dataIn().head();

        // 初始化BuildQuery对象
        BuildQuery f = new BuildQuery(this);
        // 构建查询语句
        f.byField("h.CorpNo_", getCorpNo());
        // The date range is applied unconditionally, without a check that it was sent.
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("DeptCode_")) {
            // 按部门查询
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ProcCode_"))
            // 按制程查询
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        // SearchText_ is matched against the part code and the part description and spec.
        if (headIn.hasValue("SearchText_")) {
            // 按照关键字查询，物件编号，物件名称，规格
            f.byLink(new String[]{"b.PartCode_", "p.Desc_", "p.Spec_"}, headIn.getString("SearchText_"));
        }
        // SearchWatchStaff matches either the operator code or the name from the dept row joined
        // on that code.
        if (headIn.hasValue("SearchWatchStaff")) {
            // 按照作业员名称，工号查询
            f.byLink(new String[]{"b.WatchStaff_", "d.Name_"}, headIn.getString("SearchWatchStaff"));
        }
        // Without MaxRecord_ the result is capped at 100 rows.
        f.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 100);
        // The filter is on the line's Final_ rather than the header's.
        f.byField("b.Final_", true);
        f.add("select h.DeptCode_,b.ProcCode_,b.PartCode_,p.Desc_,p.Spec_,p.Unit_,b.OutNum_,b.OriUP_,b.Amount_,");
        f.add("b.WatchStaff_,d.Name_ as WatchStaffName,b.TBNo_,h.TBDate_");
        f.add("from %s h", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        // A left join keeps operators with no dept row; their WatchStaffName is null.
        f.add("left join %s d on d.CorpNo_=b.CorpNo_ and b.WatchStaff_=d.Code_", "dept");
        // 排序
        f.setOrder("order by b.WatchStaff_");
        f.openReadonly();

        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // 合并数据集
        var dataSet = dataOut().appendDataSet(f.dataSet());
        var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

        // 遍历数据
        while (dataSet.fetch()) {
            // Department and process names are both filled from caches for each fetched row.
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataSet.getString("DeptCode_"));
            dataSet.setValue("DeptName_", deptName);
            var procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataSet.getString("ProcCode_"));
            dataSet.setValue("ProcName_", procName);
        }
        // 返回true
        return true;
    }

    // 生产人员统计共同方法
    public DataSet Search_ProduceStaff(IHandle handle, DataRow headIn) {
        // Summarises output per department and per staff member from lines holding a comma list of
        // staff in StaffCodes_, over headers with Status_ 1 and Final_ set. Plugins registered for
        // the interface below take over the StaffCode_ filter, the grouping and the result
        // building. Without plugins the built-in logic runs.
        List<TAppProcDepute_Search_ProduceStaffImpl> pluginsList = PluginsFactory
                .getPluginsList(handle, TAppProcDepute_Search_ProduceStaffImpl.class);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.DeptCode_,sum(b.OutNum_) as Num_,sum(b.Amount_) as Amount_,b.StaffCodes_,b.ProcCode_,");
        ds.add("b.MachineHead_");
        ds.add("from %s h", "ProDayH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        where.eq("h.Status_", 1).eq("h.Final_", true);
        if (headIn.hasValue("DeptCode_"))
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("ProcCode_"))
            where.eq("b.ProcCode_", headIn.getString("ProcCode_"));
        // Without plugins the staff code is matched with like against the whole comma list. The
        // exact per-person match is enforced later in the loop.
        if (headIn.hasValue("StaffCode_")) {
            if (!pluginsList.isEmpty()) {
                pluginsList.forEach(item -> item.Search_ProduceStaff_attachWhere(where, headIn));
            } else {
                where.like("b.StaffCodes_", headIn.getString("StaffCode_"), SqlWhere.LinkOptionEnum.All);
            }
        }
        where.build();
        // MaxRecord_ limits the grouped SQL rows, before they are split per person.
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        // 分部门和人进行合计
        if (!pluginsList.isEmpty()) {
            // Plugins run after where.build(), so attachQuery appends its text after the WHERE.
            // Without plugins the rows are grouped by department and staff list.
            pluginsList.forEach(item -> item.Search_ProduceStaff_attachQuery(ds));
        } else {
            ds.add("group by h.DeptCode_,b.StaffCodes_");
        }
        ds.openReadonly();

        DataSet dataSet = new DataSet();
        var findhrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        var findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // 制程
        var bomPro = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // Names are resolved from the cache, so rows for unknown staff, departments or processes
        // fall back to the cache default.
        if (!pluginsList.isEmpty()) {
            pluginsList.forEach(
                    item -> item.Search_ProduceStaff_attachData(dataSet, ds, findhrBatch, findDeptBatch, bomPro, headIn));
        } else {
            // 拆分StaffCodes_，然后按部门及生产人员进行合计
            for (ds.first(); ds.fetch(); ) {
                var deptCode = ds.getString("DeptCode_");
                var procCode = ds.getString("ProcCode_");
                final var StaffCodes = new ArrayList<String>(
                        Arrays.asList(ds.getString("StaffCodes_").split(",")));
                // 去掉重复
                Set<String> set = new HashSet<>(StaffCodes);
                for (String item : set) {
                    var staff = item.trim();
                    // With StaffCode_ set, only that exact code is kept. This drops the other
                    // people on the list and rows matched by like on part of a code.
                    if (headIn.hasValue("StaffCode_")) {
                        if (!staff.equals(headIn.getString("StaffCode_")))
                            continue;
                    }
                    // The key is department plus single staff code, so the same person in two
                    // departments gives two rows.
                    if (dataSet.locate("DeptCode_;StaffCodes_", deptCode, staff)) {
                        // 同部门且同生产人员，进行合计
                        dataSet.setValue("Amount_", dataSet.getDouble("Amount_") + ds.getDouble("Amount_"));
                        dataSet.setValue("Num_", dataSet.getDouble("Num_") + ds.getDouble("Num_"));
                    } else {
                        dataSet.append();
                        // A new row takes every column of the first SQL row seen for that person,
                        // so its ProcCode_ and ProcName_ come from that row.
                        dataSet.copyRecord(ds.current());
                        dataSet.setValue("StaffCodes_", staff);
                        var staffName = findhrBatch.getOrDefault(PhrEntity::getName_, staff);
                        dataSet.setValue("StaffName_", staffName);
                        // 部门
                        var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                        dataSet.setValue("DeptName_", deptName);
                        // 制程
                        var procName = bomPro.getOrDefault(BomProcessEntity::getName_, procCode);
                        dataSet.setValue("ProcName_", procName);
                    }
                }
            }
        }
        // Rows are sorted by staff code before state 1 is set on the result.
        return dataSet.setSort(new String[]{"StaffCodes_"}).setState(1);
    }

    // 生产人员统计明细共同方法
    public DataSet Search_produceStaffDetail(IHandle handle, DataRow headIn) {
        // Returns the detail lines behind the staff summary, under the same Status_ 1 and Final_
        // header filters. The staff code is matched with like against StaffCodes_; for corp 224023
        // an OR group also matches it against MachineHead_. Names and the order management number
        // are added to the query rows.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add(
                "select h.DeptCode_,h.TakeDept_,b.ProcCode_,h.TBDate_,b.OutNum_,b.Amount_,b.StaffCodes_,");
        ds.add("h.TBNo_,b.OrdNo_,b.OrdIt_,b.PartCode_,p.Desc_,p.Spec_,p.Unit_,b.OriUP_,b.MachineHead_");
        ds.add("from %s h", "ProDayH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        // 联查料号对应的名称和规格
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        where.eq("h.Status_", 1).eq("h.Final_", true);
        if (headIn.hasValue("DeptCode_"))
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("ProcCode_"))
            where.eq("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("StaffCode_")) {
            if ("224023".equals(getCorpNo())) {
                where.AND().or()
                        .like("b.StaffCodes_", headIn.getString("StaffCode_"), SqlWhere.LinkOptionEnum.All)
                        .like("b.MachineHead_", headIn.getString("StaffCode_"), SqlWhere.LinkOptionEnum.All);
            } else {
                where.like("b.StaffCodes_", headIn.getString("StaffCode_"), SqlWhere.LinkOptionEnum.All);
            }
        }
        where.build();
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();

        // 收集这些ds内部订单号OrdNo_，去订单主表获取对应的OrdNo_=TBNo_的ManageNo_，获取对应的管理单号
        var ordNos = ds.records().stream().map(item -> item.getString("OrdNo_")).collect(Collectors.toSet());
        var ordh = new DataSet();
        if (!Utils.isEmpty(ordNos)) {
            ordh = EntityMany.open(handle, Ordh.class, sqlWhere -> sqlWhere.in("TBNo_", ordNos)).dataSet();
        }

        var findhrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        var findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        var findprocessBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (ds.fetch()) {
            var deptCode = ds.getString("DeptCode_");
            var takeDept = ds.getString("TakeDept_");
            var staffCodes = ds.getString("StaffCodes_");
            var procCode = ds.getString("ProcCode_");
            var ordNo = ds.getString("OrdNo_");
            var machineHead = ds.getString("MachineHead_");
            //求出多员工信息
            var arr = staffCodes.split(",");
            //申明存储变量
            var staffCodeName = new StringBuffer();
            //循环求多员工对应的名字
            for (String staffCode : arr) {
                var staffName = findhrBatch.getOrDefault(PhrEntity::getName_, staffCode);
                staffCodeName.append(staffName).append(",");
            }
            //领班
            ds.setValue("MachineHeadName_", findhrBatch.getOrDefault(PhrEntity::getName_, machineHead));
            //去掉末尾的逗号，以,分隔
            ds.setValue("StaffName_", staffCodeName.deleteCharAt(staffCodeName.length() - 1).toString());
            // Department, receiving department and process names are filled from the three caches.
            ds.setValue("DeptName_", findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode));
            ds.setValue("TakeDeptName_", findDeptBatch.getOrDefault(DeptEntity::getName_, takeDept));
            ds.setValue("ProcName_", findprocessBatch.getOrDefault(BomProcessEntity::getName_, procCode));

            //查询订单主表获取“管理单号”
            if (!ordh.eof() && ordh.locate("TBNo_", ordNo))
                ds.setValue("ManageNo_", ordh.getString("ManageNo_"));
        }
        return ds.setState(1);
    }

    // 生产人员统计插件
    public interface TAppProcDepute_Search_ProduceStaffImpl extends PluginsImpl {

        /**
         * Called once per plugin, only when StaffCode_ is present and before where.build(); it
         * adds the staff condition to the query.
         */
        void Search_ProduceStaff_attachWhere(SqlWhere where, DataRow headIn);

        /**
         * Called once per plugin after the WHERE is built and MaxRecord_ is applied, before the
         * query opens; it supplies the grouping text.
         */
        void Search_ProduceStaff_attachQuery(MysqlQuery ds);

        /**
         * Called once per plugin after the query opens, with the staff, department and process
         * caches. It fills dataSet, which Search_ProduceStaff then sorts by StaffCodes_ and
         * returns.
         */
        void Search_ProduceStaff_attachData(DataSet dataSet, MysqlQuery ds, BatchCache<PhrEntity> findhrBatch,
                                            BatchCache<DeptEntity> findDeptBatch, BatchCache<BomProcessEntity> bomPro, DataRow headIn);

    }
}
