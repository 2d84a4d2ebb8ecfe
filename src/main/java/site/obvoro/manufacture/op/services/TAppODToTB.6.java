package site.obvoro.manufacture.op.services;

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
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.plugins.CorpConfig;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    public DataSet SearchProPeocess(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));

        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");
        // The date range may span at most 365 days; both ends were already required above.
        DataValidateException.stopRun("时间查询范围不允许超过1年", dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

        BuildQuery f1 = new BuildQuery(this);

        f1.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f1.byBetween("h.TBDate_", dateFrom, dateTo);
        }
        // 查询任务号
        if (headIn.hasValue("ManageNo_")) {
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        // 任务号以空格分隔多个时按 in 查询，否则用 byLink
        if (headIn.hasValue("ManageNo")) {
            // Only for this company, a space-separated ManageNo turns into an exact IN list; a
            // single value, and every other company, uses byLink.
            if ("214021".equals(getCorpNo())) {
                if (headIn.getString("ManageNo").split(" ").length == 1)
                    f1.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
                else {
                    f1.byRange("h.ManageNo_", headIn.getString("ManageNo").split(" "));
                }
            } else
                f1.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
        }
        // 查询单号
        if (headIn.hasValue("TBNo_")) {
            f1.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // 查询交货日期
        if (headIn.hasValue("OutDate_From")) {
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"),
                    headIn.getFastDate("OutDate_To"));
        }
        // 业务员对应客户数据集
        final Map<String, CusInfoEntity> cusMap = this.getCusMap(handle);


        // 查询业务员及客户
        if (headIn.hasValue("CusCode_")) {
            // 条件成立，则任务单客户必须与条件完全一致
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        } else {
            // 条件不成立，如果业务员存在权限，且存在客户，则需要限定指定客户
            if (!cusMap.isEmpty() && PdmTools.enableUserAccredit(this)) {
                // With user accreditation on, an empty customer field still limits results to the
                // customers this user may see. If that list is empty, no customer filter is added
                // here, but rows are still dropped later when their customer is not in cusMap.
                f1.byRange("h.CusCode_", cusMap.keySet().toArray(new String[0]));
            }
        }
        // 查询部门
        if (headIn.hasValue("DeptCode_")) {
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        // 查询料号关键字
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                String searchText = headIn.getString("SearchText_");
                if (Utils.pos(" ", searchText) > 0) {
                    // 组合表达字串
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%')", "b.Desc_", "b.Spec_",
                            Utils.replace(searchText.replace("\\", "\\\\").replace("'", "''"), " ", "%"));
                    f1.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
                } else {
                    f1.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"},
                            searchText);
                }
            }
        }
        // 查询品名
        if (headIn.hasValue("Desc_")) {
            f1.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        // 查询规格
        if (headIn.hasValue("Spec_")) {
            f1.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        // 查询任务单状态
        if (headIn.hasValue("Status_")) {
            // Any value above -2 matches that exact status; -2 or lower means "every status above
            // -1".
            if (headIn.getInt("Status_") > -2) {
                f1.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f1.byParam("h.Status_>-1");
            }
        }
        // 查询记录数
        if (headIn.hasValue("MaxRecord_")) {
            int maxRecord = headIn.getInt("MaxRecord_");
            // Row cap: the requested MaxRecord_ is clamped to 50000, and the default is 100 when
            // none is given.
            f1.setMaximum(maxRecord > 50000 ? 50000 : maxRecord);
        } else {
            f1.setMaximum(100);
        }
        // 模切完成状态
        if (headIn.hasValue("MKFinish_")) {
            if (headIn.getInt("MKFinish_") == 3) {
                // MKFinish_ = 3 is a combined filter meaning 0 or 1; any other value matches
                // exactly.
                f1.byRange("b.MKFinish_", new int[]{0, 1});
            } else {
                f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        // 查询料号预处理
        Map<String, DataRow> partMap = new HashMap<>();
        // PartInfo（料品属性）根据范围直接取出符合的料品编号
        if (headIn.hasValue("Class1_") || headIn.hasValue("Class2_") || headIn.hasValue("Class3_")) {
            // A class filter is resolved to part codes first, so the main query can filter with IN
            // on b.PartCode_.
            this.checkPart(handle, headIn, partMap, ObvoroCommon.stringAsList(headIn.getString("SearchText_")));
            // No part matches the class filter, so no order can match either; return an empty
            // result that is still OK.
            if (partMap.isEmpty()) {
                return new DataSet().setOk();
            }
            f1.byRange("b.PartCode_", partMap.keySet().toArray(new String[0]));
        }

        // 查询完工日期
        if (headIn.hasValue("FinishDate_From")) {
            f1.byBetween("b.FinishDate_", headIn.getFastDate("FinishDate_From"),
                    headIn.getFastDate("FinishDate_To"));
        }

        f1.byField("b.Final_", true);
        f1.byField("h.Final_", true);
        f1.byParam("b.MakeNum_<>0");
        if (headIn.hasValue("CaseClosed"))
            f1.byParam("(b.MakeNum_-b.InNum_)<b.MakeNum_*0.2");


        f1.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as Num,b.MakeNum_ as Num_,h.TBDate_,");
        f1.add("h.DeptCode_,h.ManageNo_,b.OutNum_,b.CusPurIt_,h.OutDate_,b.PrintTimes_,b.Finish_,");
        f1.add("h.CusCode_,h.Remark_ as RemarkH_,b.Remark_,b.MKFinish_,h.MakeDate_,b.FinishDate_,b.FinishRemark_,");
        f1.add("(b.MakeNum_-b.InNum_) as NotFNum,(b.PlanNum_-b.BackNum_) as PlanNum_,b.InNum_ as ADNum_,b.CusPurNo_");
        f1.add("from %s h", "OrdH");
        f1.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        f1.setOrderText("order by h.OutDate_,h.TBNo_,b.It_");

        var cdsTmp = f1.openReadonly();
        // 无数据则退出
        if (cdsTmp.eof())
            return cdsTmp.setOk();
        // 生产单审核数据
        DataSet query11 = new DataSet();
        Map<String, Double> map = new HashMap<>();
        Map<String, Double> map1 = new HashMap<>();
        //汇总各任务的工序数据
        DataSet proDay = new DataSet();
        //确定线程数量（最大5）
        final int threadCount = Math.min(5, cdsTmp.size());
        //创建新的线程池实例
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        try {
            //分组后数据结果
            List<String> groupData = new ArrayList<>();
            //每个线程处理的记录数
            final int chunkSize = Math.max(1, cdsTmp.size() / threadCount);
            //根据生产单数据量进行分组
            for (int i = 0; i < cdsTmp.size(); i += chunkSize) {
                //计算当前块结束时候的索引
                final int endIndex = Math.min(i + chunkSize, cdsTmp.size());
                //循环生成当前分组所需要的sql语句
                final StringBuilder sql = new StringBuilder();
                //拼接where语句 (b.OrdNo_ = ord and b.OrdIt_ = 101)
                cdsTmp.records().subList(i, endIndex).forEach(item -> {
                    String noIt = String.format("(b.OrdNo_='%s' and b.OrdIt_=%s)",
                            item.getString("TBNo_").replace("\\", "\\\\").replace("'", "''"), (item.getInt("It_")));
                    sql.append(noIt).append("or");
                });
                // Drops the trailing "or" left after the last condition, so each chunk is a
                // complete OR expression.
                groupData.add(sql.substring(0, sql.lastIndexOf("or")));
            }
            //存放Future对象的列表
            List<Future<ProProcessTask.ProProcessData>> futures = new ArrayList<>();
            //将每个Callable对象提交给ExecutorService进行异步执行
            for (String item : groupData) {
                //item表示每次迭代的一个元素
                futures.add(executor.submit(new ProProcessTask(this,item)));
            }
            //阻塞以等待所有任务完成
            for (Future<ProProcessTask.ProProcessData> future : futures) {
                // get() blocks until the task ends and rethrows its failure. Any failing chunk
                // makes the whole search fail with the generic message below.
                ProProcessTask.ProProcessData result = future.get();
                query11.appendDataSet(result.baList());
                // Results from all chunks are summed per key, so the same key coming from several
                // chunks adds up instead of being overwritten.
                result.srcapNum().forEach((key, value) -> map.merge(key, value, Double::sum));
                result.reworkNum().forEach((key, value) -> map1.merge(key, value, Double::sum));
                proDay.appendDataSet(result.proDay());
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw new DataValidateException("查询有误，请重新查询！");
        } finally {
            //关闭线程池 停止接受任务
            executor.shutdown();
        }

        //查询部门名称
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);

        List<String> partCodes = cdsTmp.records().stream().map(i -> i.getString("PartCode_")).toList();
        if (partMap.isEmpty())
            this.checkPart(handle, new DataRow(), partMap, partCodes);

        PartInfoImage partImage = null;
        if (CorpConfig.showPartImage(this)) {
            partImage = new PartInfoImage(handle, partCodes);
        }

        final MysqlQuery queryStock = new MysqlQuery(handle);
        queryStock.add("select Code_,Stock_ from %s", "PartStock");
        queryStock.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", partCodes).build();
        queryStock.openReadonly();
        //取回数量比例
        double srcapNum = 0;
        while (cdsTmp.fetch()) {
            String partCode = cdsTmp.getString("PartCode_");
            String cusCode = cdsTmp.getString("CusCode_");
            // A row is kept only if its part was found in PartInfo and its customer is in cusMap
            // (enabled and, with accreditation on, visible to this user). Every other row is
            // deleted.
            if (partMap.containsKey(partCode) && cusMap.containsKey(cdsTmp.getString("CusCode_"))) {

                // 料号品名信息
                cdsTmp.current().copyValues(partMap.get(partCode));

                // 客户简称
                cdsTmp.setValue("CusName_", cusMap.get(cusCode).getShortName_());

                // 读取料品图片
                if (partImage != null) {
                    cdsTmp.setValue("ImgUrl_", partImage.getPartImage(partCode));
                }

                // 获取储存数量
                if (queryStock.locate("Code_", partCode)) {
                    cdsTmp.setValue("Stock_", queryStock.getDouble("Stock_"));
                }
                // Stores the row position at this moment of the loop.
                cdsTmp.setValue("RecNo", cdsTmp.recNo());
                String tbNo = cdsTmp.getString("TBNo_");
                int it = cdsTmp.getInt("It_");
                String deptCode = cdsTmp.getString("DeptCode_");
                if (!"".equals(tbNo)) {
                    String deptName = deptList.getOrDefault(DeptEntity::getName_, deptCode);
                    cdsTmp.setValue("DeptName_", deptName);
                    //取得对应的生产单审核日期
                    if (query11.locate("OrdNo_;OrdIt_", tbNo, it))
                        cdsTmp.setValue("BADate_", query11.getString("TBDate_"));
                    // Same "TBNo;It" key format that the summed maps were built with.
                    String key = tbNo + ";" + it;
                    if (map.containsKey(key))
                        cdsTmp.setValue("SrcapNum_", map.get(key));
                    //取得对应的生产单重工数量
                    if ("224005".equals(handle.getCorpNo()) && map1.containsKey(key))
                        cdsTmp.setValue("ReworkNum_", map1.get(key));
                }
            } else {
                cdsTmp.delete();
            }
        }

        final DataRow headOut = cdsTmp.head();
        // Header fields are taken from the first remaining row's DeptCode_; a code starting with
        // "S" is treated as a supplier code.
        cdsTmp.first();
        // 查询协作厂商采购需要的表头资料
        if (headIn.hasValue("_printMK_") && cdsTmp.getString("DeptCode_").startsWith("S")) {
            final String supCode = cdsTmp.getString("DeptCode_");

            final MysqlQuery ds = new MysqlQuery(this);
            ds.add("select Name_,Fax_,ReportRemark_,Contact_ from %s", "supinfo");
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", supCode).build();
            ds.openReadonly();
            if (!ds.eof()) {
                headOut.setValue("SupName_", ds.getString("Name_"));
                headOut.setValue("SupFax_", ds.getString("Fax_"));
                headOut.setValue("SupContact_", ds.getString("Contact_"));
                headOut.setValue("SupReportRemark_", ds.getString("ReportRemark_"));
            }
        }

        // 从数据库查询到每笔工单是否有工艺资料
        // 存放工序代码及名称
        Set<String> set = new LinkedHashSet<>();
        // Sorting by It_ fixes the order in which process codes first enter the LinkedHashSet
        // below.
        proDay.setSort("It_").first();
        while (proDay.fetch()) {
            String tbNo = proDay.getString("OrdNo_");
            int it = proDay.getInt("OrdIt_");
            if (cdsTmp.locate("TBNo_;It_", tbNo, it)) {
                String field = proDay.getString("ProcCode_");
                // The process code itself becomes a column name on the order row, and its
                // quantities are summed across all matching process records.
                double val = cdsTmp.getDouble(field) + proDay.getDouble("Num_");
                cdsTmp.setValue(field, val);
                //取回数量比例
                if (StdCommon.CUSTOMER_HengWang(this) && "180018".equals(field)) {
                    srcapNum += proDay.getDouble("Num_");
                }
                if (!Utils.isEmpty(field))
                    set.add(field + "`" + proDay.getString("Name_"));
            }
        }
        headOut.setValue("set", set);
        //取回数量比例
        headOut.setValue("SrcapNum", srcapNum);
        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * Fills map with PartInfo rows keyed by Code_, filtered by the class, Desc_ and Spec_ fields
     * in headIn plus either an explicit code list or the search text.
     */
    private void checkPart(IHandle handle, DataRow headIn, Map<String, DataRow> map, List<String> items) {
        String corpNo = handle.getCorpNo();
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_,Volume_,EnDesc_,EnSpec_ from %s", "PartInfo");
        // eq without a value takes its value from headIn; addWhere(headIn) is expected to skip
        // fields that headIn does not hold.
        var where = part.addWhere(headIn).eq("CorpNo_", corpNo).eq("Class1_").eq("Class2_").eq("Class3_");
        if (headIn.hasValue("Desc_"))
            where.like("Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        if (items.size() > 0) {
            where.in("Code_", items);
        } else {
            String searchText = headIn.getString("SearchText_");
            if (Utils.pos(" ", searchText) > 0) {
                // 组合表达字串
                where.AND().like("(concat(Desc_,Spec_)", Utils.replace(searchText, "", "%"), SqlWhere.LinkOptionEnum.All)
                        .or().like("(concat(PYCode_,Spec_)", Utils.replace(searchText, "", "%"), SqlWhere.LinkOptionEnum.All)
                ;
            } else
                where.AND().like("Code_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("Desc_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("Spec_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        part.openReadonly();
        // Later rows with the same Code_ overwrite earlier ones in map.
        if (!part.eof())
            part.forEach(item -> map.put(item.getString("Code_"), item));
    }
    /**
     * Builds a map of enabled customers keyed by customer code, further limited to accredited
     * object types when user accreditation is on.
     */
    private Map<String, CusInfoEntity> getCusMap(IHandle handle) {
        // 业务员对应客户数据集
        SqlText cusWhere = SqlWhere.create(handle, CusInfoEntity.class)
                .eq("Disable_", 0)
                .build();
        if (PdmTools.enableUserAccredit(this)) {
            // A customer counts as accredited when its ObjType_ starts with one of the user's
            // ObjCode_ values.
            String str = "and exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(cusinfo.ObjType_,length(ObjCode_))=ObjCode_)";
            cusWhere.add(String.format(str, "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        Set<CusInfoEntity> cusMany = EntityQuery.findMany(handle, CusInfoEntity.class, cusWhere);
        // Collectors.toMap throws IllegalStateException if two customers share the same code.
        return cusMany.stream().collect(Collectors.toMap(CusInfoEntity::getCode_, i -> i));
    }
}
