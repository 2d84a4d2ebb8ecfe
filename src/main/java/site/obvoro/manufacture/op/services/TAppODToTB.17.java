package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmTools;

@Component
@Scope("prototype")
@LastModified(main = "林晓", name = "林晓", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    // 查询订单跟踪表
    public boolean searchODTrack() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        if (headIn.hasValue("OutDate_From")) {
            f.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            f.byLink(new String[] { "b.PartCode_", "b.Desc_", "b.Spec_" }, searchText);
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        f.byField("b.Final_", true);
        f.byField("h.Final_", true);
        f.byParam("b.MakeNum_<>0");
        f.add("select h.TBNo_,b.It_,h.CusCode_,h.ManageNo_,b.PartCode_,h.OutDate_,h.CusCode_,b.Desc_,b.Spec_,b.MakeNum_,b.InNum_,");
        f.add("(b.MakeNum_-b.InNum_) as NotFNum,h.TBDate_,b.MKFinish_,pi.BomLevel_,h.ToDA_,h.ToWK_,wp.TBDate_ as WPDate");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("left join %s wp on wp.CorpNo_=b.CorpNo_ and wp.OrdNo_=b.TBNo_ and wp.OrdIt_=b.It_", "WorkPlan");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        f.openReadonly();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The rows are read one at a time and written back in place. CusName_ falls back to
        // CusCode_ when no customer short name is cached.
        var dataOut = this.dataOut().appendDataSet(f.dataSet());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
            dataOut.setValue("HasBOM", dataOut.getInt("BomLevel_") > 0);
            // 预计完工
            if (!Utils.isEmpty(dataOut.getString("WPDate"))) {
                // Estimated finish days are MakeNum_/1500 rounded up and added to the work plan
                // date, e.g. 3200 units gives ceil(2.13)=3 days after WPDate. Rows with no work
                // plan get no FinishDate.
                int day = Utils.ceil(dataOut.getDouble("MakeNum_") / 1500);
                dataOut.setValue("FinishDate", dataOut.getFastDate("WPDate").inc(Datetime.DateType.Day, day).getDate());
            }
            // 入库日期
            if (dataOut.getInt("MKFinish_") != 0) {
                dataOut.setValue("InDate", getInDate(cdsTmp, dataOut.getString("TBNo_"), dataOut.getString("It_")));
            }
            // 采购状态
            dataOut.setValue("Pur", getPurStatus(cdsTmp, dataOut.getString("ManageNo_")));
        }

        // 各生产部门对应订单的完工状态
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("h.CorpNo_", this.getCorpNo());
        f2.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f2.byField("h.TB_", TBType.MK.name());
        if (headIn.hasValue("CusCode_")) {
            f2.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f2.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        }
        f2.byField("b.Final_", true);
        f2.byField("h.Final_", true);
        f2.add("select distinct h.ManageNo_,h.DeptCode_,dt.Name_");
        f2.add("from %s h", "OrdH");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f2.add("inner join %s dt on dt.CorpNo_=h.CorpNo_ and dt.Code_=h.DeptCode_", "dept");
        f2.openReadonly();
        Set<String> set = new LinkedHashSet<>();
        DataSet ds = f2.dataSet();
        while (ds.fetch()) {
            String manageNo = ds.getString("ManageNo_");
            // Only managing numbers that already appear in the order rows get a department column.
            // locate moves the current row, and the value is written to the first matching row.
            if (dataOut.locate("ManageNo_", manageNo)) {
                String field = ds.getString("DeptCode_");
                String val = getVal(cdsTmp, field, manageNo);
                // The dynamic column name is ManageNo`DeptCode, and the head "set" keeps
                // DeptCode`Name in first-seen order with no duplicates so the caller can build one
                // column per department.
                dataOut.setValue(manageNo + "`" + field, val);
                set.add(field + "`" + ds.getString("Name_"));
            }
        }
        dataOut.head().setValue("set", set);
        return true;
    }

    // 采购状态
    private String getPurStatus(MysqlQuery cdsTmp, String manageNo) {
        // cdsTmp is shared by getPurStatus, getVal and getInDate, so every call clears the
        // previous SQL first. The values read from it must be used before the next helper runs.
        cdsTmp.clear();
        cdsTmp.add("select min(b.Finish_) as Finish_ from %s h", "PurH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        cdsTmp.add("where h.CorpNo_='%s' and h.ManageNo_='%s'", getCorpNo(), Utils.safeString(manageNo));
        cdsTmp.add("and h.Final_=1 and b.Final_=1");
        cdsTmp.openReadonly();
        // min(Finish_) is "OK" only when every final purchase line under this managing number is
        // finished. With no matching lines the min is null, which reads as 0 and returns "".
        return cdsTmp.getInt("Finish_") == 0 ? "" : "OK";
    }

    // 指定部门下对应订单的完工状态
    private String getVal(MysqlQuery cdsTmp, String deptCode, String manageNo) {
        cdsTmp.clear();
        cdsTmp.add("select min(b.MKFinish_) as MKFinish_ from %s h", "OrdH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        cdsTmp.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.DeptCode_='%s' and h.TB_='%s' and h.Final_=1", getCorpNo(), Utils.safeString(manageNo), Utils.safeString(deptCode), TBType.MK.name());
        cdsTmp.openReadonly();
        // "OK" means every final MK line of this department and managing number has MKFinish_ not
        // equal to 0. A single unfinished line, or no lines at all, returns "".
        return cdsTmp.getInt("MKFinish_") == 0 ? "" : "OK";
    }

    // 入库日期
    private String getInDate(MysqlQuery cdsTmp, String tbNo, String it) {
        cdsTmp.clear();
        cdsTmp.add("select h.TBDate_ from %s h", "TranC2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        // Takes the latest AD receipt date for this order line. eof means nothing has been
        // received yet and returns "".
        cdsTmp.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%s and h.TB_='AD'", getCorpNo(), tbNo, it);
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.setMaximum(1);
        cdsTmp.openReadonly();
        return cdsTmp.eof() ? "" : cdsTmp.getFastDate("TBDate_").getDate();
    }

    // 查询生产计划
    public boolean searchWorkPlan() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        // The department is required because both the plan query and the daily report subquery
        // filter on it.
        DataValidateException.stopRun("请选择生产部门查询！", Utils.isEmpty(deptCode));
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("wp.CorpNo_", this.getCorpNo());
        f1.byBetween("wp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f1.byField("wp.DeptCode_", deptCode);
        f1.add("select wp.CorpNo_,pb.OutNum_,pb.SrcapNum_,pb.OverDays_,wp.TBNo_,ph.TBDate_");
        f1.add("from %s wp", "WorkPlan");
        // ProDayB rows link to the work plan through Remark_ holding the WorkPlan TBNo_. Only
        // final rows in the chosen department's daily report are joined.
        f1.add("inner join %s pb on pb.CorpNo_=wp.CorpNo_ and pb.Remark_=wp.TBNo_ and pb.Final_=1", "ProDayB");
        f1.add("inner join %s ph on ph.CorpNo_=pb.CorpNo_ and pb.TBNo_=ph.TBNo_ and ph.DeptCode_='%s'", "ProDayH", Utils.safeString(deptCode));

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("wp.CorpNo_", this.getCorpNo());
        f2.byBetween("wp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f2.byField("wp.DeptCode_", deptCode);
        if (headIn.hasValue("ManageNo_")) {
            f2.byLink(new String[] { "oh.ManageNo_" }, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("Desc_")) {
            f2.byParam(String.format("ob.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f2.byParam(String.format("ob.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("MKFinish_")) {
            f2.byField("ob.MKFinish_", headIn.getInt("MKFinish_"));

        }

        f2.add("select wp.TBDate_,wp.TBNo_,wp.DeptCode_,oh.ManageNo_,wp.OrdNo_,wp.OrdIt_,ob.PartCode_,ob.Desc_,ob.Spec_,");
        f2.add("wp.Num_,wp.BackNum_,p.DeliveryCycle_,ob.MKFinish_,p.DeliveryCycle_,s.TBDate_ as OPDate,");
        f2.add("ifnull(s.OutNum_,0) as OutNum_,ifnull(s.SrcapNum_,0) as SrcapNum_,ifnull(s.OverDays_,0) as OverDays_");
        f2.add("from %s wp", "WorkPlan");
        f2.add("inner join %s ob on wp.CorpNo_=ob.CorpNo_ and wp.OrdNo_=ob.TBNo_ and wp.OrdIt_=ob.It_", "OrdB");
        f2.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        f2.add("inner join %s p on p.CorpNo_=ob.CorpNo_ and p.Code_=ob.PartCode_", "PartInfo");
        f2.add("left join (");
        f2.add(f1.getCommandText());
        // The left join keeps plans that have no daily report, and the ifnull calls turn their
        // output, scrap and overdue numbers into 0.
        f2.add(")s on s.CorpNo_='%s' and s.TBNo_=wp.TBNo_", getCorpNo());
        f2.setOrderText("order by wp.TBDate_,wp.TBNo_");
        f2.openReadonly();
        this.dataOut().appendDataSet(f2.dataSet());
        // 按交货周期计算接收日期，期间的星期日顺延
        while (dataOut().fetch()) {
            int produceDay = dataOut().getInt("DeliveryCycle_");
            int sunDayCount = 0;
            // Counts every Sunday from day 1 through day produceDay after TBDate_, e.g. TBDate_ on
            // a Friday with DeliveryCycle_ 3 covers Sat, Sun and Mon, finds one Sunday, and gives
            // ReceiveDate as TBDate_ plus 4. Sundays reached only through the added days are not
            // counted again.
            for (int i = 1; i <= produceDay; i++) {
                String day = getWeekOfDate(dataOut().getFastDate("TBDate_").inc(Datetime.DateType.Day, i).asBaseDate());
                if ("星期日".equals(day)) {
                    sunDayCount++;
                }
            }
            // Uses the same TBDate_ as the loop, so ReceiveDate moves forward by the whole cycle
            // plus one day for each Sunday counted. A DeliveryCycle_ of 0 or less skips the loop
            // and leaves ReceiveDate equal to TBDate_.
            dataOut().setValue("ReceiveDate", dataOut().getFastDate("TBDate_").inc(Datetime.DateType.Day, sunDayCount + produceDay).getDate());
        }
        return true;
    }

    private String getWeekOfDate(Date date) {
        String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives
        // indexes 0 to 6 into weekDays, and index 0 is Sunday.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        return weekDays[w];
    }

    // 计件汇总
    public boolean getPieceworkSummary() throws DataException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();

        BuildQuery f1 = new BuildQuery(this);

        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));
        // The date range may span at most 365 days, and both ends must be given before this
        // difference is taken.
        DataValidateException.stopRun("时间查询范围不允许超过1年", headIn.getFastDate("TBDate_To").subtract(Datetime.DateType.Day, headIn.getFastDate("TBDate_From")) > 365);

        f1.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        if (headIn.hasValue("ManageNo_")) {
            // When a managing number is given, the search is narrowed to MK documents. Without
            // one, every document type in OrdH is included.
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }

        if (headIn.hasValue("TBNo_")) {
            f1.byField("h.TBNo_", headIn.getString("TBNo_"));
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
            // A list-style search text is matched exactly against part codes. Otherwise, text with
            // spaces becomes a like pattern, with the spaces replaced by %.
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                String searchText = headIn.getString("SearchText_");
                if (Utils.pos(" ", searchText) > 0) {
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%') or ", "b.Desc_", "b.Spec_", Utils.replace(Utils.safeString(searchText), " ", "%"));
                    SQLCmd += String.format("(concat(%s,%s) like '%%%s%%')", "pi.PYCode_", "b.Spec_", Utils.replace(Utils.safeString(searchText), " ", "%"));
                    // The clause is passed on without its first character.
                    f1.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
                } else {
                    f1.byLink(new String[] { "b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_" },
                            headIn.getString("SearchText_"));
                }
            }
        }

        if (headIn.hasValue("Desc_")) {
            f1.byParam(String.format("b.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }

        if (headIn.hasValue("Spec_")) {
            f1.byParam(String.format("b.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }

        if (headIn.hasValue("ManageNo")) {
            f1.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo"));
        }

        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 filters on that exact value, while -2 or below selects every
            // status greater than -1.
            if (headIn.getInt("Status_") > -2) {
                f1.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f1.byParam("h.Status_>-1");
            }
        }

        if (headIn.hasValue("MaxRecord_")) {
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        }

        if (headIn.hasValue("MKFinish_")) {
            if (headIn.getInt("MKFinish_") == 3) {
                // MKFinish_ 3 in the request means both 0 and 1.
                f1.byRange("b.MKFinish_", new int[] { 0, 1 });
            } else {
                f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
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

        if (headIn.hasValue("FinishDate_From")) {
            f1.byBetween("b.FinishDate_", headIn.getFastDate("FinishDate_From"),
                    headIn.getFastDate("FinishDate_To"));
        }

        if (PdmTools.enableUserAccredit(this)) {
            // When user accreditation is enabled, only customers whose ObjType_ begins with an
            // ObjCode_ granted to the current user are returned.
            f1.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        f1.byField("b.Final_", true);
        f1.byField("h.Final_", true);
        f1.byParam("b.MakeNum_<>0");

        f1.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,sum(b.MakeNum_) as Num_,h.OutDate_,pi.EnDesc_");
        f1.add("from %s h", new Object[]{"OrdH"});
        f1.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", new Object[]{"OrdB"});
        f1.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", new Object[]{"cusinfo"});
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", new Object[]{"PartInfo"});
        // Rows are grouped by part code, so Num_ is the total MakeNum_ per part. The other columns
        // come from whichever row MySQL picks for that part.
        f1.setOrderText("group by b.PartCode_ order by h.OutDate_,h.TBNo_,b.It_");
        f1.openReadonly();
        MysqlQuery cdsTmp = f1.dataSet();
        dataOut.appendDataSet(cdsTmp);

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("b.CorpNo_", getCorpNo());
        f2.byField("b.Final_", 1);
        f2.byField("b.Disable_", false);
        f2.add("select distinct b.PartCode_,b.OriUP_,h.StepCode_");
        f2.add("from %s h", "stepdeputeh");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        f2.add("inner join (select max(c.UID_) as UID_ from %s a", "stepdeputeh");
        f2.add("inner join %s c on a.CorpNo_=c.CorpNo_ and a.TBNo_=c.TBNo_", "stepdeputeb");
        // The inner select keeps the highest UID_ for each part and step, so each part/step pair
        // has one unit price: its latest enabled delegation line.
        f2.add("where c.CorpNo_='%s' and c.Final_=1 and c.Disable_=0 group by c.Partcode_,a.StepCode_) s on s.UID_=b.UID_", getCorpNo());
        f2.setOrderText("order by h.TBDate_ desc,b.PartCode_");
        DataSet stepDataSet = f2.openReadonly();
        while (stepDataSet.fetch()) {
            String partCode = stepDataSet.getString("PartCode_");
            if (dataOut.locate("PartCode_", partCode)) {
                // Each step code becomes a column on the part's row, and its value is the unit
                // price.
                dataOut.setValue(stepDataSet.getString("StepCode_"), stepDataSet.getString("OriUP_"));
            }
        }

        DataRow headOut = dataOut.head();
        List<String> list = new ArrayList<>();
        
        BuildQuery f3=new BuildQuery(this);
        f3.byField("CorpNo_",getCorpNo());
        f3.byField("Disable_",false);
        f3.add("select ProcCode_,StepCode_,StepName_,StepWage_,Remark_,Disable_");
        f3.add("from %s","WorkStep");
        f3.setOrderText("order by Remark_");
        DataSet dataSet = f3.openReadonly();

        // first() followed by fetch() is meant to go through all work steps in Remark_ order. Each
        // step is listed as StepCode`StepName in the head "list" to match the step columns above.
        dataSet.first();
        while (dataSet.fetch()) {
            list.add(dataSet.getString("StepCode_") + "`" + dataSet.getString("StepName_"));
        }
        headOut.setValue("list", list);
        return true;
    }

}
