package site.obvoro.manufacture.op.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.plugins.CorpConfig;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    // 修改工单成本 参数：OrdNo_ 工单号 OrdIt_ 序号
    public boolean ModifyOrdCost() throws DataQueryException {
        DataRow headIn = this.dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");
        // 工单是否存在
        BuildQuery cj_ds = new BuildQuery(this);
        cj_ds.byField("CorpNo_", this.getCorpNo());
        cj_ds.byField("OrdNo_", ordNo);
        cj_ds.byField("OrdIt_", ordIt);
        cj_ds.add("select * from %s", "OrdCost");
        cj_ds.setMaximum(1);
        MysqlQuery ds = cj_ds.open();
        // The OrdCost row must already exist; this method only updates it and never inserts one.
        if (ds.eof())
            throw new DataQueryException(String.format("单号为 %s 单序为 %d 的单不存在！", ordNo, ordIt));

        // Every cost field is overwritten from the input head. A field missing from the input is
        // written as whatever getDouble returns for it, not left unchanged.
        ds.edit();
        ds.setValue("Num_", headIn.getDouble("Num_"));
        ds.setValue("MatAmount_", headIn.getDouble("MatAmount_"));
        ds.setValue("LabAmount_", headIn.getDouble("LabAmount_"));
        ds.setValue("MakeAmount_", headIn.getDouble("MakeAmount_"));
        ds.setValue("CostAmount_", headIn.getDouble("CostAmount_"));

        ds.setValue("CostUP_", headIn.getDouble("CostUP_"));
        ds.setValue("SaleUP_", headIn.getDouble("SaleUP_"));
        ds.setValue("SaleAmount_", headIn.getDouble("SaleAmount_"));
        ds.setValue("ProfitRate_", headIn.getDouble("ProfitRate_"));
        ds.setValue("ProfitAmount_", headIn.getDouble("ProfitAmount_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    // 查找上一制程信息
    public DataSet searchLastDept(IHandle handle, DataRow headIn) throws DataValidateException {
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("报工部门不允许为空！", "".equals(deptCode));
        String procCode = headIn.getString("ProcCode_");
        DataValidateException.stopRun("制程名称不允许为空！", "".equals(procCode));

        BuildQuery build = new BuildQuery(this);
        build.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is checked, and TBDate_To is read along with it.
            build.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("DeptCode_")) {
            // Codes starting with "S" skip the length check. All other codes must have at least 8
            // characters so that the 8-character prefix retry in the loop below is valid.
            if (!deptCode.startsWith("S"))
                DataValidateException.stopRun("部门代码不允许小于8位", deptCode.length() < 8);
            build.byField("h.TakeDept_", headIn.getString("DeptCode_"));
        }
        build.byField("h.Final_", true);
        if (headIn.hasValue("OrdNo_"))
            build.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            build.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        if (headIn.hasValue("SearchText_")) {
            build.byLink(new String[]{"b.PartCode_", "ob.Desc_", "ob.Spec_", "oh.Remark_", "ob.Remark_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            build.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        }

        // The requested process code is echoed back as a literal column, so every row carries the
        // same ProcCode_. It is escaped because it is formatted straight into the SQL text.
        build.add("select '%s' as ProcCode_,b.PartCode_,b.OrdNo_,b.OrdIt_,ob.Desc_,ob.Spec_,ob.Unit_,ob.Rate1_,",
                escapeSqlText(procCode));
        build.add("oh.ManageNo_,oh.TBDate_,bp.Name_ as ProcName_,sum(b.OutNum_) as InNum_,ob.MakeNum_,s.ProcUP_,ob.Remark_");
        build.add("from %s h", "ProDayH");
        build.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        build.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        build.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        // 制程加工单价
        build.add("left join (select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ from %s bb", "BOMB");
        build.add("left join %s l2 on bb.CorpNo_=l2.CorpNo_", "BOML2");
        // Subquery of process unit prices from final BOMs of this corp only. It is joined on part
        // code and the requested process.
        build.add("and bb.TBNo_=l2.TBNo_ where bb.CorpNo_='%s' and bb.Final_=1 and l2.Final_=1)s",
                this.getCorpNo());
        build.add("on s.CorpNo_='%s' and ob.CorpNo_=s.CorpNo_ and ob.PartCode_=s.PartCode_ and s.ProcCode_='%s'",
                this.getCorpNo(), escapeSqlText(procCode));
        // 制程
        build.add("left join %s bp on bp.CorpNo_='%s' and s.CorpNo_=bp.CorpNo_ and s.ProcCode_=bp.Code_",
                "BOMProcess", this.getCorpNo());
        // This grouping clause is passed through the order-text slot. InNum_ is the summed OutNum_
        // of the final daily reports for each order item and process.
        build.setOrderText("group by b.OrdNo_,b.OrdIt_,b.ProcCode_");
        MysqlQuery query = build.openReadonly();

        // 注入OP业务字段
        boolean enableOP = CorpConfig.enableOPFields(this);
        OPFinishNum opNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        ProcDeputeWithOrder withOrder = Application.getBean(ProcDeputeWithOrder.class);
        ProcDayWithOrder procDay = Application.getBean(ProcDayWithOrder.class);
        for (query.first(); query.fetch(); ) {
            String partCode = query.getString("PartCode_");
            double makeNum = query.getDouble("MakeNum_");
            double defUP = query.getDouble("ProcUP_");
            String ordNo = query.getString("OrdNo_");
            int ordIt = query.getInt("OrdIt_");
            // 取得制程委外单价
            double procUP;
            // For corp 131001 the outsourcing price is looked up per order and item. Every other
            // corp looks it up by make quantity, falling back to the BOM process price defUP.
            if (!"131001".equals(this.getCorpNo())) {
                procUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, makeNum, defUP);
            } else {
                procUP = withOrder.getProcDeputeUP2(this, deptCode, procCode, partCode, makeNum, ordNo, ordIt);
            }
            // When no price is found for a department not starting with "S", the lookup is retried
            // with the first 8 characters of the code. The check at line 75 guarantees such codes
            // have at least 8 characters, so the substring cannot go out of range. deptCode is
            // reassigned here, so later rows and the getOutNum call below use the shortened code.
            if (procUP == 0 && !deptCode.startsWith("S") && !"".equals(deptCode)) {
                // 未取到单价时改用上级部门代码（前8位）再取
                deptCode = deptCode.substring(0, 8);
                if (!"131001".equals(this.getCorpNo())) {
                    procUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, makeNum, defUP);
                } else {
                    procUP = withOrder.getProcDeputeUP2(this, deptCode, procCode, partCode, makeNum, ordNo, ordIt);
                }
            }
            query.setValue("ProcUP_", procUP);

            query.setValue("Num", opNum.getOPNum(this, ordNo, ordIt, procCode));
            query.setValue("OutNum_", this.getOutNum(deptCode, ordNo, ordIt, procCode));
            // 过滤功能：已完成报工不显示
            if (headIn.hasValue("MKFinish_")) {
                // With MKFinish_ set, a row is dropped when its OP finish count reaches the make
                // quantity, or when the quantity already reported at this station reaches the
                // quantity received (InNum_). For example, MakeNum_=100 and Num=100 removes the
                // row.
                if (makeNum <= query.getDouble("Num") || query.getDouble("OutNum_") >= query.getDouble("InNum_"))
                    query.delete();
            }

            // 注入OP专业字段
            if (enableOP) {
                query.setValue("Num2_", procDay.getField(this, procCode, ordNo, ordIt, "Num2_"));
                query.setValue("Technician_", procDay.getField(this, procCode, ordNo, ordIt, "Technician_"));
                // MachineNo_ is read with an empty process code, while Num2_ and Technician_ are
                // filtered by procCode.
                query.setValue("MachineNo_", procDay.getField(this, "", ordNo, ordIt, "MachineNo_"));
            }
            // WatchStaff_ is filled for every row, even when OP fields are disabled.
            query.setValue("WatchStaff_", procDay.getField(this, procCode, ordNo, ordIt, "WatchStaff_"));
        }
        // Row state 1 and disabled storage keep the edits to this readonly result in memory, so
        // nothing is written back to the database.
        return query.setState(1).disableStorage();
    }

    // 取得当站已报成品数量
    public double getOutNum(String deptCode, String ordNo, int ordIt, String procCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(b.OutNum_) as OutNum_ from %s b", "ProDayB");// 报工数量
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");// 报工主表检查
        // Every string value is escaped before formatting, because this query is built by string
        // formatting rather than by BuildQuery field binding.
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s' and b.ProcCode_='%s'", this.getCorpNo(),
                escapeSqlText(ordNo), ordIt, escapeSqlText(procCode));
        ds.add("and h.DeptCode_='%s' and b.Final_=1", escapeSqlText(deptCode));
        ds.open();
        // When no matching reports exist, sum() yields NULL, and the value is read through
        // getDouble.
        return ds.getDouble("OutNum_");
    }

    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled first, then single quotes are doubled. Doing it in the other
        // order would double the backslashes that were added for the quotes. For example, a'b
        // becomes a''b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 搜索本部门报工
    public boolean searchDeptOP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery build = new BuildQuery(this);
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("报工部门不允许为空！", "".equals(deptCode));
        build.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            build.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        build.byField("h.DeptCode_", deptCode);
        build.byField("h.Final_", true);
        if (headIn.hasValue("OrdNo_"))
            build.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            build.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        if (headIn.hasValue("ProcCode_"))
            build.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("SearchText_")) {
            build.byLink(new String[]{"b.PartCode_", "ob.Desc_", "ob.Spec_", "oh.Remark_", "ob.Remark_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            build.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        build.add("select b.ProcCode_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.It_,b.OriUP_,ob.Unit_,ob.Desc_,ob.Spec_,");
        build.add("h.TBNo_,h.TBDate_,oh.ManageNo_,b.OutNum_,b.OriUP_,b.WatchStaff_,b.Remark_");
        build.add("from %s h", "ProDayH");
        build.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        build.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        build.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        build.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        build.openReadonly();
        // Rows are copied into dataOut first so that the loop below can add the name columns to
        // each output row.
        this.dataOut().appendDataSet(build.dataSet());

        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (this.dataOut().fetch()) {
            // 制程名称
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, this.dataOut().getString("ProcCode_"));
            this.dataOut().setValue("ProcName_", procName);
            // 跟单员
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("WatchStaff_"));
            this.dataOut().setValue("WatchStaffName_", watchDeptName);
        }
        return true;
    }
}
