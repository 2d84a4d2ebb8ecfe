/*
 * Lists production tasks for a department and process, and turns chosen order lines into a new
 * production report document. search() starts from day reports the department has already filed
 * and sums their quantities per order line. searchAllOrder() starts from open order lines whose
 * bill of materials routes the requested process. Both then walk every result row to fill OriUP_
 * from getProcDeputeUP, Num from MakeInfo and OutNum_ from getOutNum, and may drop rows that are
 * already dispatched or finished. appendToOP() builds one detail row per distinct order line plus
 * a header, submits them to the local Append service and returns the new TBNo_.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;

/**
 * Prototype scope gives each Spring lookup a fresh instance, so the dataIn/dataOut state of one
 * call is never shared with another.
 */
@Description("生产任务查询")
@Component
@Scope("prototype")
public class SvrDeptNeedProduce extends CustomService {

    /**
     * Fills dataOut from reported production: one row per order, item and reported process,
     * holding the summed day-report OutNum_ as InNum_. Each row is then enriched with prices and
     * counts.
     */
    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        BuildQuery builder = new BuildQuery(this);
        String deptCode = headIn.getString("DeptCode_");
        String procCode = headIn.getString("ProcCode_");
        // The 8-character check below applies only to codes that do not start with "S". This is
        // what lets the price fallback later take substring(0, 8) without throwing.
        DataValidateException.stopRun("报工部门不允许为空！", "".equals(deptCode));
        if (!deptCode.startsWith("S")) {
            DataValidateException.stopRun("部门代码不允许小于8位", deptCode.length() < 8);
        }
        DataValidateException.stopRun("制程不允许为空！", "".equals(procCode));

        builder.byField("h.CorpNo_", this.getCorpNo());
        // The range filter is added only when TBDate_From is present, and TBDate_To is read
        // together with it.
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        // Day reports are matched on the header's TakeDept_, while getOutNum later filters on the
        // header's DeptCode_, so the two counts can come from different department fields.
        builder.byField("h.TakeDept_", headIn.getString("DeptCode_"));
        builder.byField("h.Final_", true);
        if (headIn.hasValue("OrdNo_")) {
            builder.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            builder.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        }
        if (headIn.hasValue("SearchText_")) {
            builder.byLink(new String[]{"b.PartCode_", "ob.Desc_", "ob.Spec_", "oh.Remark_", "ob.Remark_"},
                    headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("ManageNo_")) {
            builder.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("Class1_")) {
            builder.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            builder.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            builder.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartType_")) {
            builder.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));
        }
        if (headIn.hasValue("Remark_")) {
            builder.byLink(new String[]{"pi.Remark_"}, headIn.getString("Remark_"));
        }
        // The first column is the requested process code written as a literal, so every row
        // carries the requested ProcCode_ whatever process the day report used. Single quotes in
        // it are doubled by escapeSql.
        builder.add("select '%s' as ProcCode_,b.PartCode_,b.OrdNo_,b.OrdIt_,ob.Desc_,ob.Spec_,ob.Unit_,ob.Rate1_,", escapeSql(procCode));
        builder.add("oh.ManageNo_,oh.TBDate_,bp.Name_ as ProcName_,sum(b.OutNum_) as InNum_,ob.MakeNum_,s.ProcUP_,ob.Remark_,");
        builder.add("pi.PartType_,pi.Remark_ as PRemark from %s h", "ProDayH");
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        // Only order lines with MKFinish_=0 are joined, so finished order lines never appear.
        builder.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_ and ob.MKFinish_=0", "OrdB");
        builder.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        builder.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        // Derived table s pairs each final BOM part with the processes and ProcUP_ of its final
        // process routing. It is filtered to the requested process and left-joined, so rows
        // without such a route are still listed, with a null ProcUP_ and ProcName_.
        builder.add("left join (select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ from %s bb", "BOMB");
        builder.add("left join %s l2 on bb.CorpNo_=l2.CorpNo_", "BOML2");
        builder.add("and bb.TBNo_=l2.TBNo_ where bb.CorpNo_='%s' and bb.Final_=1 and l2.Final_=1)s", this.getCorpNo());
        builder.add("on s.CorpNo_='%s' and ob.CorpNo_=s.CorpNo_ and ob.PartCode_=s.PartCode_ and s.ProcCode_='%s'", this.getCorpNo(), escapeSql(procCode));
        builder.add("left join %s bp on bp.CorpNo_='%s' and s.CorpNo_=bp.CorpNo_ and s.ProcCode_=bp.Code_", "BOMProcess", this.getCorpNo());
        // The group by clause is passed through setOrderText. Rows are grouped by order, item and
        // the day report's own process, so one order item reported under two processes yields two
        // rows.
        builder.setOrderText("group by b.OrdNo_,b.OrdIt_,b.ProcCode_");
        builder.open();
        this.dataOut().appendDataSet(builder.dataSet());

        // One MakeInfo and two MysqlQuery objects are reused for every row. Each helper clears its
        // query before building a new one, so no SQL from an earlier row carries over.
        MakeInfo mi = new MakeInfo(this);
        // 计算单价/已派工数/当前制程完成数
        MysqlQuery dsOut = new MysqlQuery(this);
        MysqlQuery ds = new MysqlQuery(this);
        while (dataOut().fetch()) {
            // The BOM ProcUP_ is the default price, so the fallback below runs only when no
            // dispatch price was found and ProcUP_ is zero or empty, or when the found price is
            // itself zero.
            double oriUP = this.getProcDeputeUP(ds, deptCode, dataOut().getString("ProcCode_"),
                    dataOut().getString("PartCode_"), dataOut().getDouble("MakeNum_"),
                    dataOut().getDouble("ProcUP_"));
            // 如果这里没有取到价格，就用前8位代码去取价
            if (oriUP == 0 && !deptCode.startsWith("S")) {
                // The 8-character prefix is kept in its own variable, so only this row falls back
                // to it and later rows still try the full code first. For example, with
                // "12345678901" a miss retries this row with "12345678".
                String shortDept = deptCode.substring(0, 8);
                oriUP = this.getProcDeputeUP(ds, shortDept, dataOut().getString("ProcCode_"),
                        dataOut().getString("PartCode_"), dataOut().getDouble("MakeNum_"),
                        dataOut().getDouble("ProcUP_"));
            }
            // Num uses the requested procCode from the header, not the row value, though both are
            // equal here because of the literal in the select.
            dataOut().setValue("OriUP_", oriUP);
            // 计算已派工数，这里应当仅计算当前制程的派工数，其它制程也计算时仅作参考
            dataOut().setValue("Num", mi.getOPEffectNum(dataOut().getString("OrdNo_"),
                    dataOut().getInt("OrdIt_"), procCode));
            // 计算当前派工制程的完成数
            dataOut().setValue("OutNum_",
                    this.getOutNum(dsOut, dataOut().getString("OrdNo_"),
                            dataOut().getInt("OrdIt_"), procCode, headIn.getString("DeptCode_")));

            // 推入单据不为已完工的单据时，如果已派工数大于或者等于数量，或者当前制程已完成数大于或者等于要完成的数
            // - 清除当前记录
            if (headIn.hasValue("MKFinish_")) {
                // Worked example: MakeNum_ 100 with Num 100 drops the row. MakeNum_ 100, Num 40,
                // InNum_ 30 and OutNum_ 30 also drops it, because the department has already
                // reported everything it received.
                if (dataOut().getDouble("MakeNum_") <= dataOut().getDouble("Num")
                        || dataOut().getDouble("OutNum_") >= dataOut().getDouble("InNum_"))
                    dataOut().delete();
            }
        }
        return true;
    }

    /**
     * Lists every open order line (MKFinish_=0, ToMK_=1) whose part routes the requested process,
     * without needing an earlier day report. The same enrichment and optional filtering as
     * search() follow.
     */
    public boolean searchAllOrder() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        //根据生产计划查看订单，一次性查询出所有订单数据
        BuildQuery builder = new BuildQuery(this);
        String deptCode = headIn.getString("DeptCode_");
        String procCode = headIn.getString("ProcCode_");
        DataValidateException.stopRun("报工部门不允许为空！", "".equals(deptCode));
        if (!deptCode.startsWith("S")) {
            DataValidateException.stopRun("部门代码不允许小于8位", deptCode.length() < 8);
        }
        DataValidateException.stopRun("制程不允许为空！", "".equals(procCode));

        builder.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        // The order's department may match either the full code or its first 8 characters. Shorter
        // codes, allowed only when they start with "S", are compared in full.
        builder.byParam(String.format("h.DeptCode_='%s' or h.DeptCode_='%s'", escapeSql(deptCode), escapeSql(deptCode.substring(0, Math.min(8, deptCode.length())))));
        builder.byField("h.Final_", true);
        // MKFinish_=0 and ToMK_=1 restrict the result to order lines not yet finished and marked
        // for production.
        builder.byField("b.MKFinish_", 0);
        builder.byField("b.ToMK_", 1);
        if (headIn.hasValue("OrdNo_")) {
            builder.byField("b.TBNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("It_")) {
            builder.byField("b.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("SearchText_")) {
            builder.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"},
                    headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("ManageNo_")) {
            builder.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("Class1_")) {
            builder.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            builder.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            builder.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartType_")) {
            builder.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));
        }
        if (headIn.hasValue("Remark_")) {
            builder.byLink(new String[]{"pi.Remark_"}, headIn.getString("Remark_"));
        }
        builder.add("select h.TBDate_,h.TBNo_ as OrdNo_,h.TB_,b.It_ as OrdIt_,b.PartCode_,pi.PartType_,pi.Remark_ as PRemark,");
        builder.add("b.Desc_,b.Spec_,b.Unit_,pi.BoxNum_ as Rate1_,b.Remark_,s.ProcCode_,s.ProcUP_,b.MakeNum_,h.ManageNo_");
        builder.add("from %s h", "OrdH");
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        builder.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // Unlike search(), this is an inner join, so order lines whose part has no final route for
        // the requested process are excluded.
        builder.add("inner join (select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ from %s bb", "BOMB");
        builder.add("left join %s l2 on l2.CorpNo_='%s' and bb.CorpNo_=l2.CorpNo_ and", "BOML2", this.getCorpNo());
        builder.add("bb.TBNo_=l2.TBNo_ where bb.CorpNo_='%s' and bb.Final_=1 and l2.Final_=1)s ", this.getCorpNo());
        builder.add("on s.CorpNo_='%s' and b.CorpNo_=s.CorpNo_ and b.PartCode_=s.PartCode_ and s.ProcCode_='%s'", this.getCorpNo(), escapeSql(procCode));
        // Rows come back sorted by order number, item and order date. No grouping is needed
        // because each order line appears once per matching route row.
        builder.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        builder.openReadonly();
        this.dataOut().appendDataSet(builder.dataSet());

        MakeInfo mi = new MakeInfo(this);
        // Process names come from a batch cache of BomProcessEntity keyed by the row's ProcCode_,
        // which avoids one query per row.
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 计算单价/已派工数/当前制程完成数
        MysqlQuery dsOut = new MysqlQuery(this);
        MysqlQuery ds = new MysqlQuery(this);
        while (dataOut().fetch()) {
            double oriUP = this.getProcDeputeUP(ds, deptCode, dataOut().getString("ProcCode_"),
                    dataOut().getString("PartCode_"), dataOut().getDouble("MakeNum_"),
                    dataOut().getDouble("ProcUP_"));
            if (oriUP == 0 && !deptCode.startsWith("S")) {
                // As in search(), the shortened code applies only to this row, so later rows
                // still try the full department code first.
                String shortDept = deptCode.substring(0, 8);
                oriUP = this.getProcDeputeUP(ds, shortDept, dataOut().getString("ProcCode_"),
                        dataOut().getString("PartCode_"), dataOut().getDouble("MakeNum_"),
                        dataOut().getDouble("ProcUP_"));
            }
            dataOut().setValue("OriUP_", oriUP);
            // Because of the join filter on s.ProcCode_, this row value always equals the
            // requested procCode.
            String procCode2 = dataOut().getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode2);
            dataOut().setValue("ProcName_", procName);
            // InNum_ is copied from MakeNum_, so the removal test below compares reported output
            // against the ordered quantity. In search() it is compared against received day-report
            // quantities instead.
            dataOut().setValue("InNum_", dataOut().getDouble("MakeNum_"));
            dataOut().setValue("Num", mi.getOPEffectNum(dataOut().getString("OrdNo_"),
                    dataOut().getInt("OrdIt_"), procCode));
            dataOut().setValue("OutNum_",
                    this.getOutNum(dsOut, dataOut().getString("OrdNo_"),
                            dataOut().getInt("OrdIt_"), procCode, headIn.getString("DeptCode_")));
            // 推入单据不为已完工的单据时，如果已派工数大于或者等于数量，或者当前制程已完成数大于或者等于要完成的数
            // - 清除当前记录
            if (headIn.hasValue("MKFinish_")) {
                if (dataOut().getDouble("MakeNum_") <= dataOut().getDouble("Num")
                        || dataOut().getDouble("OutNum_") >= dataOut().getDouble("InNum_"))
                    dataOut().delete();
            }
        }
        return true;
    }

    /**
     * Creates one production report from the input rows, whose OrdNo_, OrdIt_ and ProcCode_ fields
     * select order lines. If any line fails its checks, a WorkingException aborts the call before
     * Append is reached, so nothing is created.
     */
    public boolean appendToOP() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        // 部门
        String deptCode = headIn.getString("DeptCode_");
        String takeDept = headIn.getString("TakeDept_");
        String workType = headIn.getString("WorkType_");
        String whCode = headIn.getString("WHCode_");
        DataValidateException.stopRun("报工部门不允许为空！", "".equals(deptCode));
        // TakeDept_ may be empty only when WorkType_ is "2".
        DataValidateException.stopRun("非最终制程，转出部门不允许为空！", !"2".equals(workType) && "".equals(takeDept));
        DataValidateException.stopRun("仓别不允许为空！", "".equals(whCode));

        DataSet data = new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        // The ProcDayWithOrder bean supplies extra per-line values copied from earlier day reports
        // of the same order line.
        ProcDayWithOrder procDay = Application.getBean(ProcDayWithOrder.class);
        while (dataIn.fetch()) {
            String ordNo = dataIn.getString("OrdNo_");
            int ordIt = dataIn.getInt("OrdIt_");
            String procCode = dataIn.getString("ProcCode_");
            // 这些帐套要求订单已派工并已领料，才允许生成报工单
            if ("204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo())) {
                ds.clear();
                ds.setMaximum(1);
                ds.add("select * from %s", "WorkPlan");
                ds.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_=%s", this.getCorpNo(), escapeSql(ordNo), ordIt);
                ds.openReadonly();
                if (ds.eof()) {
                    throw new WorkingException(String.format("订单 %s，序 %s 还未派工，不允许生成报工单！", ordNo, ordIt));
                }
                if (ds.getInt("ToBA_") != 1) {
                    throw new WorkingException(String.format("订单 %s，序 %s 还未领料，不允许生成报工单！", ordNo, ordIt));
                }
            }

            ds.clear();
            ds.add("select * from %s", "OrdB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), escapeSql(ordNo), ordIt);
            ds.openReadonly();
            // When the same order and item appear twice in the input, only the first occurrence is
            // kept, even if the two rows name different processes. It_ takes the input record
            // number, so skipped rows leave gaps in the sequence.
            if (data.locate("OrdNo_;OrdIt_", ordNo, ordIt)) {
                continue;
            }
            data.append();
            data.setValue("CorpNo_", this.getCorpNo());
            data.setValue("It_", dataIn.recNo());
            data.setValue("OrdNo_", ordNo);
            data.setValue("OrdIt_", ordIt);
            data.setValue("ProcCode_", procCode);
            data.setValue("PartCode_", ds.getString("PartCode_"));
            // A zero Rate1_ is replaced by 1, so the Num1_ division below never divides by zero.
            if (ds.getDouble("Rate1_") == 0) {
                data.setValue("Rate1_", 1);
            } else {
                data.setValue("Rate1_", ds.getDouble("Rate1_"));
            }
            data.setValue("OutNum_", 0);
            data.setValue("SrcapNum_", 0);
            // 日，已派工数
            data.setValue("Num_", 0);
            // 启用备货单的客户收发数量为订单的数量
            if ("204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo())) {
                // For these company codes the line starts fully reported at the order's MakeNum_.
                // Everywhere else Num_ and OutNum_ start at 0.
                data.setValue("OutNum_", ds.getDouble("MakeNum_"));
                data.setValue("Num_", ds.getDouble("MakeNum_"));
            }
            // Worked example: Num_ 120 with Rate1_ 12 gives Num1_ 10. With the default Num_ of 0
            // the result is 0.
            data.setValue("Num1_", data.getDouble("Num_") / data.getDouble("Rate1_"));
            data.setValue("Final_", false);
            // The PartCode_ and MakeNum_ arguments are read from the OrdB row before
            // getProcDeputeUP clears ds. After the call, ds no longer holds that row, which is why
            // nothing below reads ds again.
            double makeUP = this.getProcDeputeUP(ds, deptCode, procCode, ds.getString("PartCode_"),
                    ds.getDouble("MakeNum_"), 0);
            data.setValue("OriUP_", makeUP);
            // Amount_ is Num_ times OriUP_. For example, 120 at 2.5 gives 300, and it stays 0
            // wherever Num_ is 0.
            data.setValue("Amount_", data.getDouble("Num_") * data.getDouble("OriUP_"));
            // 启用染色报工的帐套
            if ("174003".equals(this.getCorpNo()) || "204006".equals(this.getCorpNo()) || "204019".equals(this.getCorpNo())) {
                // Only these company codes copy Num2_, Technician_ and MachineNo_. MachineNo_ is
                // looked up with an empty process code rather than procCode.
                data.setValue("Num2_", procDay.getField(this, procCode, ordNo, ordIt, "Num2_"));
                // 染色色纱批号
                data.setValue("Technician_", procDay.getField(this, procCode, ordNo, ordIt, "Technician_"));
                // 染色缸号
                data.setValue("MachineNo_", procDay.getField(this, "", ordNo, ordIt, "MachineNo_"));
            }
            //工作说明
            data.setValue("WatchStaff_", procDay.getField(this, procCode, ordNo, ordIt, "WatchStaff_"));
        }

        // The header is filled only after the loop, so it is written once whatever number of lines
        // were added.
        DataRow record = data.head();
        record.setValue("TB_", TBType.OP.name());
        record.setValue("CorpNo_", this.getCorpNo());
        // The document date is always today's date. Status_ 0 and Final_ false create the document
        // as a draft.
        record.setValue("TBDate_", new Datetime().getDate());
        record.setValue("Status_", 0);
        record.setValue("Final_", false);
        record.setValue("PlanNum_", 0);
        record.setValue("WorkNum_", 0);
        record.setValue("PrintTimes_", 0);
        record.setValue("WorkTime_", 0);
        record.setValue("TAmount_", 0);
        record.setValue("WorkType_", workType);
        record.setValue("WHCode_", whCode);
        record.setValue("DeptCode_", deptCode);
        record.setValue("TakeDept_", takeDept);

        // The header and lines go to the Append service as one DataSet. Its failure message
        // becomes a WorkingException, and on success its TBNo_ is copied into this call's output
        // head.
        ServiceSign svr = ManufactureServices.TAppODToTB.Append.callLocal(this, data);
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());

        String tbNo = svr.dataOut().head().getString("TBNo_");
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * 取某部门某制程的已报工数
     *
     * @param ds       MysqlQuery对象
     * @param ordNo    订单号
     * @param ordIt    订单项次
     * @param procCode 制程编码
     * @param deptCode 部门编码
     * @return 已报工数
     */
    private double getOutNum(MysqlQuery ds, String ordNo, int ordIt, String procCode, String deptCode) {
        // Sums OutNum_ over all day-report lines for this order item and process whose header has
        // this DeptCode_ and Status_ greater than -1. No 8-character fallback is tried, unlike in
        // price lookup.
        ds.clear();
        ds.add("select sum(b.OutNum_) as OutNum_ from %s b", "ProDayB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s' and b.ProcCode_='%s'",
                getCorpNo(), escapeSql(ordNo), ordIt, escapeSql(procCode));
        ds.add("and h.DeptCode_='%s' and h.Status_>-1", escapeSql(deptCode));
        ds.openReadonly();
        return ds.getDouble("OutNum_");
    }

    /**
     * 取派工单价
     *
     * @param ds       MysqlQuery对象
     * @param deptCode 部门编码
     * @param procCode 制程编码
     * @param partCode 产品编码
     * @param num      数量
     * @param def      如果没有取到，则使用此价格
     * @return 价格
     */
    private double getProcDeputeUP(MysqlQuery ds, String deptCode, String procCode,
                                   String partCode, double num, double def) {
        // Starts from def, so def comes back whenever no rule replaces it. An empty procCode
        // returns def at once, without any query.
        double result = def;
        if ("".equals(procCode)) {
            return result;
        }
        // 取最近一次单价
        if ("164003".equals(this.getCorpNo())) {
            ds.clear();
            ds.setMaximum(1);
            ds.add("select b.OriUP_ from %s b", "ProDayB");
            ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ProDayH");
            ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.ProcCode_='%s'",
                    getCorpNo(), escapeSql(partCode), escapeSql(procCode));
            ds.add("and b.Final_=1 and h.DeptCode_='%s'", escapeSql(deptCode));
            ds.add("order by h.TBDate_ desc");
            ds.openReadonly();
            if (!ds.eof()) {
                return ds.getDouble("OriUP_");
            }
        }

        ds.clear();
        // Takes the newest final dispatch price for the department, process and part, ordered by
        // TBDate_ and then UpdateDate_, so the most recently updated entry wins a same-date tie.
        ds.add("select OriUP_ from %s h", "ProcDeputeH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        ds.add("where h.CorpNo_='%s' and h.DeptCode_='%s' and h.ProcCode_='%s'",
                getCorpNo(), escapeSql(deptCode), escapeSql(procCode));
        ds.add("and b.PartCode_='%s' and h.Final_='%s'", escapeSql(partCode), true);
        // When quantity grading is on and num is positive, only price bands whose MinNum_ to
        // MaxNum_ range holds num count. For example, num 150 matches a 100 to 199 band but not a
        // 200 to 499 one.
        if (num > 0 && SupplyQuotationGrade.isOn(this)) {
            ds.add("and %f between MinNum_ and MaxNum_", num);
        }
        ds.add("order by h.TBDate_ desc,h.UpdateDate_ desc");
        ds.openReadonly();
        if (!ds.eof()) {
            result = ds.getDouble("OriUP_");
        } else {
            // For this company code a missed lookup returns 0 instead of def. For example, def 3.5
            // yields 0, which in turn triggers the caller's 8-character retry.
            if ("131001".equals(this.getCorpNo())) {
                result = 0.00D;
            }
        }
        return result;
    }

    /**
     * Doubles each backslash and then each single quote before a value is placed inside quoted SQL
     * text. For example, O'Neil becomes O''Neil and a\b becomes a\\b. A null value is returned as
     * null.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
