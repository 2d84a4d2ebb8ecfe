/*
 * Serves the work-plan progress report. SearchWPProcess builds a filtered join of work plans,
 * order lines and order heads. It then splits the matched order lines across a small thread pool
 * of ProProcessTask jobs and merges their dispatch, scrap and process rows back. Each row is
 * enriched with part, customer, department and work-time data, and process quantities are pivoted
 * into per-process columns. getCusMap and checkPart supply the customer and part maps that both
 * narrow the SQL and later filter rows. getDetailPlan lists the order lines of one work plan, and
 * updateRemark writes remarks onto matching work-plan rows.
 */
package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.manufacture.op.services.ProProcessTask;

/**
 * 工序进度
 */
@LastModified(name = "张三", date = "2023-12-14")
@Component
public class SvrWPProcess implements IService {

    /**
     * Requires TBDate_From and TBDate_To; every other headIn key adds a filter only when present.
     * Returns the readonly result with state 1 and storage disabled. It returns an OK empty set
     * instead when the class filters match no part or the join finds nothing.
     */
    public DataSet SearchWPProcess(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));

        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");
        // subtract counts the days from dateFrom to dateTo, so a span of 365 days passes and 366
        // is rejected.
        DataValidateException.stopRun("时间查询范围不允许超过1年",
                dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
        BuildQuery query = new BuildQuery(handle);
        query.byField("wp.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("wp.TBDate_", dateFrom, dateTo);
        }

        if (headIn.hasValue("ManageNo_")) {
            query.byField("h.TB_", TBType.MK.name());
        }
        query.byField("h.ManageNo_", headIn.getString("ManageNo_"));

        if (headIn.hasValue("TBNo_")) {
            query.byField("wp.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("OutDate_From")) {
            query.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"),
                    headIn.getFastDate("OutDate_To"));
        }

        // The customer map already applies user authorization when it is enabled; it is reused
        // below to drop rows and fill CusName_.
        Map<String, CusInfoEntity> cusMap = getCusMap(handle);
        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        } else if (!cusMap.isEmpty()) {
            // With user authorization on and no explicit customer, the SQL is limited to the
            // customer codes the user may see.
            if (PdmTools.enableUserAccredit(handle))
                query.byRange("h.CusCode_", cusMap.keySet().toArray(new String[0]));
        }

        if (headIn.hasValue("DeptCode_")) {
            query.byField("wp.DeptCode_", headIn.getString("DeptCode_"));
        }

        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            // When stringAsList yields any items they are matched as exact part codes; an empty
            // list falls through to free-text matching.
            if (items.size() > 0) {
                query.byRange("b.PartCode_", items.toArray(new String[]{}));
            } else {
                String searchText = headIn.getString("SearchText_");
                // Text containing a space becomes one LIKE over Desc_ followed by Spec_, with each
                // space turned into a wildcard; for example "bolt M8" gives like '%bolt%M8%'.
                if (Utils.pos(" ", searchText) > 0) { // 品名规格模糊查询
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%')",
                            "b.Desc_", "b.Spec_",
                            Utils.replace(escapeSql(searchText), " ", "%"));
                    query.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
                } else {
                    // Text without a space is matched by byLink across part code, description,
                    // spec and both remarks.
                    query.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"},
                            searchText);
                }
            }
        }

        if (headIn.hasValue("Desc_")) {
            query.byParam(String.format("b.Desc_ like '%%%s%%'", escapeSql(headIn.getString("Desc_"))));
        }

        if (headIn.hasValue("Spec_")) {
            query.byParam(String.format("b.Spec_ like '%%%s%%'", escapeSql(headIn.getString("Spec_"))));
        }

        if (headIn.hasValue("ManageNo")) {
            query.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
        }

        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 is an exact match; -2 or lower selects every status above -1.
            if (headIn.getInt("Status_") > -2) {
                query.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                query.byParam("h.Status_>-1");
            }
        }

        // Without MaxRecord_ the result is capped at 100 rows.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(100);
        }

        if (headIn.hasValue("MKFinish_")) {
            // MKFinish_ value 3 selects both 0 and 1; any other value is matched exactly.
            if (headIn.getInt("MKFinish_") == 3) {
                query.byRange("b.MKFinish_", new int[]{0, 1});
            } else {
                query.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        Map<String, DataRow> partMap = new HashMap<>();
        // When any class filter is given, matching parts are found first. No match ends the search
        // with an empty OK set; otherwise the SQL is limited to those codes and partMap is kept
        // for the row filter below.
        if (headIn.hasValue("Class1_") || headIn.hasValue("Class2_") || headIn.hasValue("Class3_")) {
            checkPart(handle, headIn, partMap, ObvoroCommon.stringAsList(headIn.getString("SearchText_")));
            if (partMap.isEmpty())
                return new DataSet().setOk();
            query.byRange("b.PartCode_", partMap.keySet().toArray(new String[0]));
        }

        // 结案日期
        if (headIn.hasValue("FinishDate_From")) {
            query.byBetween("b.FinishDate_", headIn.getFastDate("FinishDate_From"),
                    headIn.getFastDate("FinishDate_To"));
        }

        if (headIn.hasValue("AppUser_")) {
            query.byField("wp.AppUser_", headIn.getString("AppUser_"));
        }

        // Only rows where both the order line and its head are final and the line has a nonzero
        // MakeNum_ are reported.
        query.byField("b.Final_", true)
                .byField("h.Final_", true)
                .byParam("b.MakeNum_<>0");
        query.add("select wp.TBNo_,b.TBNo_ as OrdNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as Num,");
        query.add("b.MakeNum_ as Num_,h.TBDate_,wp.DeptCode_,h.ManageNo_,b.OutNum_,b.CusPurIt_,h.OutDate_,b.PrintTimes_,");
        query.add("h.CusCode_,h.Remark_ as RemarkH_,wp.Remark_,b.MKFinish_,h.MakeDate_,b.FinishDate_,");
        // NotFNum is the work-plan quantity minus the line's received quantity; for example 100
        // planned and 30 in gives 70.
        query.add("(wp.Num_-b.InNum_) as NotFNum,wp.Num_ as PlanNum_,b.InNum_ as ADNum_,b.CusPurNo_,b.PlanNum_ as FHNum_");
        query.add("from %s wp", "WorkPlan");
        query.add("inner join %s b on b.CorpNo_=wp.CorpNo_ and b.TBNo_=wp.OrdNo_ and b.It_=wp.OrdIt_", "OrdB");
        query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        query.setOrderText("order by h.OutDate_,h.TBNo_,b.It_,wp.TBNo_");
        MysqlQuery cdsTmp = query.openReadonly();

        if (cdsTmp.eof())
            return cdsTmp.setOk();

        // 获取派工信息
        DataSet query11 = new DataSet();
        // 报废数量
        Map<String, Double> map = new HashMap<>();
        // 返工数量
        Map<String, Double> map1 = new HashMap<>();
        // 获取工序进度，减少内层查询
        DataSet proDay = new DataSet();
        // The pool has at most five threads, and fewer when there are fewer rows; it is never zero
        // here because the empty case returned above.
        int threadCount = Math.min(5, cdsTmp.size());
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        try {
            // 按分区拼接查询条件
            List<String> groupData = new ArrayList<>();
            // Rows are split into chunks of size divided by threadCount, at least one. With 12
            // rows and 5 threads the chunk size is 2, giving 6 chunks, so the pool queues the
            // extra task.
            int partitionSize = Math.max(1, cdsTmp.size() / threadCount);
            for (int i = 0; i < cdsTmp.size(); i += partitionSize) {
                int endIndex = Math.min(i + partitionSize, cdsTmp.size());
                StringBuilder sql = new StringBuilder();
                cdsTmp.records().subList(i, endIndex).forEach(record -> {
                    // Each row becomes an order-number and line condition joined by "or", and the
                    // trailing "or" is cut. Two rows of order A give (b.OrdNo_='A' and
                    // b.OrdIt_=1)or(b.OrdNo_='A' and b.OrdIt_=2).
                    String noIt = String.format("(b.OrdNo_='%s' and b.OrdIt_=%s)",
                            escapeSql(record.getString("OrdNo_")), record.getInt("It_"));
                    sql.append(noIt).append("or");
                });
                groupData.add(sql.substring(0, sql.lastIndexOf("or")));
            }
            // 创建Callable任务
            List<Future<ProProcessTask.ProProcessData>> futures = new ArrayList<>();
            for (String item : groupData) {
                // Each chunk's condition is handed to its own ProProcessTask submitted to the
                // pool.
                futures.add(executor.submit(new ProProcessTask(handle, item, false)));
            }
            // 汇总结果
            for (Future<ProProcessTask.ProProcessData> future : futures) {
                // Futures are read in submit order, so dispatch and process rows append chunk by
                // chunk. Scrap and rework amounts for the same key are summed across chunks with
                // merge.
                ProProcessTask.ProProcessData result = future.get(); // 阻塞获取结果
                query11.appendDataSet(result.baList());
                result.srcapNum().forEach((partKey, value) ->
                        map.merge(partKey, value, Double::sum));

                result.reworkNum().forEach((partKey, value) ->
                        map1.merge(partKey, value, Double::sum));
                proDay.appendDataSet(result.proDay());
            }

        } catch (Exception e) {
            // Any failure while building chunks or running a task, including interruption,
            // surfaces as one generic validation error.
            throw new DataValidateException("查询有误，请重新查询！");
        } finally {
            // shutdown accepts no new tasks and lets the threads end once submitted ones finish,
            // whether or not collection succeeded.
            executor.shutdown();
        }

        // 部门
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);

        List<String> partCodes = cdsTmp.records().stream().map(row -> row.getString("PartCode_")).toList();
        // Without class filters partMap is still empty here, so it is filled from the codes of the
        // fetched rows, which copyValues then draws on.
        if (partMap.isEmpty()) {
            checkPart(handle, new DataRow(), partMap, partCodes);
        }
        double srcapNum = 0;
        while (cdsTmp.fetch()) {
            String partCode = cdsTmp.getString("PartCode_");
            String cusCode = cdsTmp.getString("CusCode_");

            // 过滤数据
            if (!partMap.containsKey(partCode) || !cusMap.containsKey(cdsTmp.getString("CusCode_"))) {
                // Rows whose part is not in partMap or whose customer is not in cusMap are
                // removed, and continue skips their enrichment.
                cdsTmp.delete();
                continue;
            }

            // 品号赋值
            cdsTmp.current().copyValues(partMap.get(partCode));

            // 客户简称
            cdsTmp.setValue("CusName_", cusMap.get(cusCode).getShortName_());
            // RecNo stores the row's current position in the set, counted after earlier deletions.
            cdsTmp.setValue("RecNo", cdsTmp.recNo());
            String tbNo = cdsTmp.getString("OrdNo_");
            int it = cdsTmp.getInt("It_");
            String deptCode = cdsTmp.getString("DeptCode_");

            // Department, dispatch date and scrap quantity are looked up only for rows with an
            // order number.
            if (!"".equals(tbNo)) {
                // 部门
                String deptName = deptList.getOrDefault(DeptEntity::getName_, deptCode);
                cdsTmp.setValue("DeptName_", deptName);

                // 投入时间
                if (query11.locate("OrdNo_;OrdIt_", tbNo, it)) {
                    cdsTmp.setValue("BADate_", query11.getString("TBDate_"));
                }

                // 报废数量
                String key = tbNo + ";" + it;

                if (map.containsKey(key)) {
                    cdsTmp.setValue("SrcapNum_", map.get(key));
                }
            }

            // 实务工时
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select sum(h.WorkTime_) WorkTime_ from %s h", "ProDayH");
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
            ds.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                    .eq("b.OrdNo_", tbNo)
                    .eq("b.OrdIt_", it)
                    .eq("h.Status_", 1)
                    .build();
            ds.openReadonly();
            if (!ds.eof()) {
                cdsTmp.setValue("WorkTime_", ds.getDouble("WorkTime_"));
            }
        }

        DataRow headOut = cdsTmp.head();

        // The loop above left the cursor past the end, so first moves back to the first remaining
        // row.
        cdsTmp.first();
        // After filtering the set can be empty, so DeptCode_ is read only when a current row exists.
        if (headIn.hasValue("_printMK_") && !cdsTmp.eof()
                && cdsTmp.getString("DeptCode_").startsWith("S")) {
            // When printing, a department code starting with S on the first row is looked up as a
            // supplier code; its name, fax, contact and report remark go into the head.
            String supCode = cdsTmp.getString("DeptCode_");
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select Name_,Fax_,ReportRemark_,Contact_ from %s", "supinfo");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
            ds.openReadonly();
            if (!ds.eof()) {
                headOut.setValue("SupName_", ds.getString("Name_"));
                headOut.setValue("SupFax_", ds.getString("Fax_"));
                headOut.setValue("SupContact_", ds.getString("Contact_"));
                headOut.setValue("SupReportRemark_", ds.getString("ReportRemark_"));
            }
        }

        // 本工单工序信息
        Set<String> set = new LinkedHashSet<>();
        // Process rows are sorted by It_ so the set records process columns in that order.
        proDay.setSort(new String[]{"It_"}).first();

        while (proDay.fetch()) {
            String tbNo = proDay.getString("OrdNo_");
            int it = proDay.getInt("OrdIt_");
            if (cdsTmp.locate("OrdNo_;It_", tbNo, it)) {
                String field = proDay.getString("ProcCode_");
                // The process code names a column on the matching report row, and quantities for
                // the same code add up; for example, 40 then 25 on one code give 65.
                double val = cdsTmp.getDouble(field) + proDay.getDouble("Num_");
                cdsTmp.setValue(field, val);

                // The set keeps code`name pairs once each, in first-seen order, and is stored on
                // the head under "set".
                if (!Utils.isEmpty(field))
                    set.add(field + "`" + proDay.getString("Name_"));
            }
        }
        headOut.setValue("set", set);
        headOut.setValue("SrcapNum", srcapNum);

        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted literal built
     * with String.format; for example it's becomes it''s, and null yields an empty string.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds a map of enabled customers keyed by code. With user authorization on, an exists
     * clause keeps only customers whose ObjType_ starts with an ObjCode_ granted to the current
     * user. toMap throws on a duplicate code.
     */
    private Map<String, CusInfoEntity> getCusMap(IHandle handle) {
        // 先获取权限信息
        SqlText cusWhere = SqlWhere.create(handle, CusInfoEntity.class, new String[0])
                .eq("Disable_", 0)
                .build();
        if (PdmTools.enableUserAccredit(handle)) {
            String str = "and exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' "
                    + "and left(cusinfo.ObjType_,length(ObjCode_))=ObjCode_)";
            cusWhere.add(String.format(str,
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        }

        Set<CusInfoEntity> cusMany = EntityQuery.findMany(handle, CusInfoEntity.class, cusWhere);
        return cusMany.stream().collect(Collectors.toMap(CusInfoEntity::getCode_, i -> i));
    }

    // 检查品号信息
    private void checkPart(IHandle handle, DataRow headIn, Map<String, DataRow> map, List<String> items) {
        // Fills map with PartInfo rows keyed by Code_, with class fields taking their values from
        // headIn. Non-empty items restrict the rows to exact codes; otherwise SearchText_ is
        // matched as in the main query and also against PYCode_. The map is left unchanged when
        // nothing matches.
        String corpNo = handle.getCorpNo();
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_,Volume_,EnDesc_,EnSpec_ from %s", "PartInfo");
        SqlWhere where = part.addWhere(headIn)
                .eq("CorpNo_", corpNo)
                .eq("Class1_")
                .eq("Class2_")
                .eq("Class3_");

        // 配置模糊查询
        if (headIn.hasValue("Desc_")) {
            where.like("Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            where.like("Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }

        // Where查询新增品号查询
        if (items.size() > 0) {
            where.in("Code_", items);
        } else {
            String searchText = headIn.getString("SearchText_");
            // 单独处理空格查询
            if (Utils.pos(" ", searchText) > 0) {
                where.AND().like("concat(Desc_,Spec_)", Utils.replace(searchText, " ", "%"),
                                SqlWhere.LinkOptionEnum.All).or()
                        .like("concat(PYCode_,Spec_)", Utils.replace(searchText, " ", "%"),
                                SqlWhere.LinkOptionEnum.All);
            } else {
                where.AND().like("Code_", searchText, SqlWhere.LinkOptionEnum.All).or()
                        .like("Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                        .like("Spec_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        }
        where.build();
        part.openReadonly();

        // 判断为空时不进行筛选
        if (!part.eof()) {
            part.forEach(item -> map.put(item.getString("Code_"), item));
        }
    }

    // 查询派工单明细
    public DataSet getDetailPlan(IHandle handle, DataRow headIn)
            throws DataValidateException {
        // Returns the lines of one work plan joined to their order lines for description, spec,
        // unit and part code; an empty TBNo_ is rejected.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("派工单号不允许为空！", "", tbNo);
        BuildQuery query = new BuildQuery(handle);
        query.byField("p.CorpNo_", handle.getCorpNo());
        query.byField("p.TBNo_", tbNo);
        query.add("select p.TBNo_,p.OrdNo_,p.OrdIt_,p.It_,p.Num_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_");
        query.add("from %s p", "WorkPlan");
        query.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_",
                "OrdB");
        query.openReadonly();
        return query.dataSet().setState(1);
    }

    /**
     * Each input row sets Remark_ on the WorkPlan row identified by order number TBNo_, line It_
     * and plan number WKNo_. Rows with no match are skipped, and each row is opened and posted on
     * its own.
     */
    public DataSet updateRemark(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataValidateException.stopRun("更新数据不允许为空", dataIn.eof());
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            String remark = dataIn.getString("Remark_");
            cdsTmp.add("select * from %s", "WorkPlan");
            // The work plan WKNo_ of that order line has its remark updated.
            cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("OrdNo_", tbNo).eq("OrdIt_", it)
                    .eq("TBNo_", dataIn.getString("WKNo_")).build();
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                cdsTmp.edit();
                cdsTmp.setValue("Remark_", remark);
                cdsTmp.post();
            }
        }
        return new DataSet().setState(1);
    }
}
