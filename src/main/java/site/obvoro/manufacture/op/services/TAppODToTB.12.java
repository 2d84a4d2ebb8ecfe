package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Partstock;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.WorkStepEntity;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    // 按生产日报单号导出明细
    public boolean getExportDetail() throws DataValidateException {
        // Every dataIn row must carry a TBNo_; an empty input stops the call here, so the range
        // filter below never gets an empty list.
        DataValidateException.stopRun("单号不允许为空！", dataIn().eof());
        BuildQuery query = new BuildQuery(this);
        List<String> tbNos = new ArrayList<>();
        while (dataIn().fetch()) {
            tbNos.add(dataIn().getString("TBNo_"));
        }
        query.byField("b.CorpNo_", this.getCorpNo());
        // All requested report numbers go into one range filter, so a single query returns the
        // detail lines of every report.
        query.byRange("b.TBNo_", tbNos.toArray(new String[tbNos.size()]));
        query.add("select b.*,oh.ManageNo_,ph.TBDate_,ph.DeptCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Volume_,pi.Class1_,");
        query.add("pi.Class2_,pi.Class3_,oh.CusCode_,ph.Remark_ as headRemark");
        query.add("from %s b", "ProDayB");
        query.add("inner join %s ph on b.CorpNo_=ph.CorpNo_ and ph.TBNo_=b.TBNo_", "ProDayH");
        query.add("inner join %s oh on oh.CorpNo_=b.CorpNo_ and oh.TBNo_=b.OrdNo_", "OrdH");
        query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        query.open();
        dataOut().appendDataSet(query.dataSet());
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        MakeInfo mi = new MakeInfo(this);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The detail rows are opened before the loops below, so these caches and helpers are
        // shared across all rows instead of being rebuilt per row.
        dataOut().first();
        while (dataOut().fetch()) {
            String tbNo = dataOut().getString("OrdNo_");
            String procCode = dataOut().getString("ProcCode_");
            int it = dataOut().getInt("OrdIt_");
            // OrdNo_ and OrdIt_ on the detail line identify the order line; make and finish
            // quantities are looked up per order line and process.
            dataOut().setValue("MakeNum", mi.getMakeNum(tbNo, it));
            dataOut().setValue("FinishNum", finishNum.getOPFinishNum(this, tbNo, it, procCode));
            // 工序名称
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut().setValue("ProcName_", procName);
            // 部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
            // 主管名称
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("WatchStaff_"));
            dataOut().setValue("WatchStaffName_", watchDeptName);
            // 技术员名称
            String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("Technician_"));
            dataOut().setValue("TechnicianName_", techDeptName);
            // 客戶简称
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_"));
            dataOut().setValue("CusName_", cusName);
        }
        return true;
    }

    // 工序派工单打印数据
    public boolean getPrintData() throws ServiceExecuteException, DataQueryException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");
        String procCode = headIn.getString("ProcCode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeSql(ordNo),
                escapeSql(ordIt));
        ds.open();
        if (ds.eof())
            throw new DataQueryException(String.format("订单 %s 订序 %s 记录不存在！", ordNo, ordIt));
        // 工序名称
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
        dataOut().head().setValue("ProcName_", procName);
        dataOut().head().setValue("TBNo_", ordNo);
        dataOut().head().setValue("It_", ordIt);
        dataOut().head().setValue("PartCode_", ds.getString("PartCode_"));
        // Drops the last three characters of the current time text before printing it.
        dataOut().head().setValue("PrintTime_", new Datetime().toString().substring(0, new Datetime().toString().length() - 3));
        dataOut().head().setValue("PrintUser", UserList.getName(this.getUserCode()));
        dataOut().head().setValue("FootRemark_", "注：\r\n1、此单作为生产派工单交财务核算工人工资依据，各工序须严格按表格实际填写清楚，并有相关人员交接签字生效\r\n2、若本工序生产完成检验无质量问题，下工序应无条件签字接收转序产品，若交接双方相互推委，影响生产进度, 将按《考核制度》执行考核\r\n\n");

        // Only enabled work steps of the requested process produce print rows; if there are none,
        // the output has no body rows.
        Set<WorkStepEntity> cdsTmp = EntityQuery.findMany(this, WorkStepEntity.class, (SqlWhere where) -> {
            where.eq("ProcCode_", procCode).eq("Disable_", 0);
        });
        for (WorkStepEntity item : cdsTmp) {
            dataOut().append();
            dataOut().setValue("Remark_", ds.getString("Remark_"));
            dataOut().setValue("DescSpec", ds.getString("Desc_"));
            // Spec_ is appended after a comma only when it is not empty, so a part without a spec
            // prints just its description.
            if (!"".equals(ds.getString("Spec_"))) {
                dataOut().setValue("DescSpec", dataOut().getString("DescSpec") + "," + ds.getString("Spec_"));
            }
            // Short step names get extra line breaks so they fill the same print cell height as
            // longer names; head Index 4 uses a slightly shorter padding.
            if (item.getStepName_().length() <= 3) {
                dataOut().setValue("StepName_", "\r\n\r\n\r" + item.getStepName_() + "\n\r\n\r\n\r\n");
                if (headIn.hasValue("Index") && headIn.getInt("Index") == 4)
                    dataOut().setValue("StepName_", "\r\n\r\n" + item.getStepName_() + "\r\n\r\n\r\n");
            } else {
                dataOut().setValue("StepName_", "\r\n\r\n" + item.getStepName_() + "\n\r\n\r\n\r\n");
            }
            dataOut().setValue("MakeNum_", ds.getDouble("MakeNum_"));
            dataOut().setValue("ProcUP", getProcUP(ds.getString("PartCode_"), item.getStepCode_()));
            // Wage is the order line make quantity times the unit price, e.g. 50 × 1.2 = 60.
            dataOut().setValue("Wage", ds.getDouble("MakeNum_") * dataOut().getDouble("ProcUP"));
        }
        dataOut().first();
        // Steps whose unit price is 0 are removed after all rows are built, because ProcUP is only
        // known once each row is filled in.
        while (dataOut().fetch()) {
            // 删掉工序单价为0的行
            if (dataOut().getDouble("ProcUP") == 0)
                dataOut().delete();
        }
        return true;
    }

    // 生产推算分析查询
    public boolean searchMakeListAnalysis() {
        DataRow headIn = dataIn().head();
        BuildQuery headQuery = new BuildQuery(this);
        headQuery.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
            headQuery.byBetween("h.TBDate_", headIn.getFastDate("DateFrom_").getDate(), headIn.getFastDate("DateTo_").getDate());
        }
        if (headIn.hasValue("TBNo_")) {
            headQuery.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            headQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            headQuery.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        }
        // 只查询已过账的订单
        headQuery.byField("h.Final_", 1);
        // MKFinish_ value 2 is counted as 1, so each order reduces to min/max over 0 and 1: equal
        // values mean all lines share one state, different values mean partly finished.
        headQuery.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.ManageNo_,min(case when b.MKFinish_=2 then 1 else b.MKFinish_ end) as MinFinish,");
        headQuery.add("max(case when b.MKFinish_=2 then 1 else b.MKFinish_ end) as MaxFinish");
        headQuery.add("from %s h", "OrdH");
        headQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        headQuery.setOrderText("group by h.CorpNo_,h.TBNo_,h.TBDate_,h.ManageNo_");
        BuildQuery detailQuery = new BuildQuery(this);
        detailQuery.byField("mb.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            detailQuery.byField("mb.OrdNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            detailQuery.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("OverTake")) {
            if ("1".equals(headIn.getString("OverTake"))) {
                // OverTake 1 keeps lines where more was taken than needed; any other value keeps
                // lines taken within need. Both skip lines whose need is 0.
                detailQuery.byParam("mb.TakeNum_>mb.NeedNum_ and mb.NeedNum_>0");
            } else {
                detailQuery.byParam("mb.TakeNum_<=mb.NeedNum_ and mb.NeedNum_>0");
            }
        }
        detailQuery.add("select mb.OrdNo_,sum(mb.NeedNum_*p.CostUP_) as CostAmount1,sum(mb.TakeNum_*p.CostUP_) as CostAmount2,");
        // OverTake counts the over-taken lines per order; any count above 0 marks the whole order
        // as over-taken.
        detailQuery.add("s.ManageNo_,s.TBDate_,s.MinFinish,s.MaxFinish,sum(case when mb.TakeNum_>mb.NeedNum_ and mb.NeedNum_>0 then 1 else 0 end) as OverTake");
        detailQuery.add("from %s mb inner join (", "MakeListB");
        detailQuery.add(headQuery.getCommandText());
        // The grouped order query is embedded as a subquery with its own filters, so date, manage
        // number and search text limit the material lines through this join.
        detailQuery.add(")s on s.CorpNo_='%s' and s.TBNo_=mb.OrdNo_", this.getCorpNo());
        detailQuery.add("inner join %s p on mb.CorpNo_=p.CorpNo_ and mb.PartCode_=p.Code_", "PartInfo");
        detailQuery.setOrderText("group by mb.OrdNo_");
        detailQuery.openReadonly();
        ReportOptions app = new ReportOptions(this);
        // When unit prices are hidden for this user, every amount is zeroed after the query rather
        // than left out of it.
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        dataOut().appendDataSet(detailQuery.dataSet());
        while (dataOut().fetch()) {
            // Unequal min and max means some lines are finished and some are not.
            if (dataOut().getInt("MinFinish") != dataOut().getInt("MaxFinish")) {
                dataOut().setValue("FinishName", "部分完成");
            } else {
                dataOut().setValue("FinishName", dataOut().getInt("MinFinish") == 0 ? "未完成" : "已完成");
            }
            dataOut().setValue("TakeName", dataOut().getInt("OverTake") > 0 ? "已超领" : "未超领");
            if (!showInUP) {
                dataOut().setValue("CostAmount1", 0);
                dataOut().setValue("CostAmount2", 0);
            }
        }
        return true;
    }

    public boolean searchAnalysisDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun("订单单号不允许为空！", "".equals(ordNo));
        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        // For this one company the query adds order line goods columns and an extra join on OrdB.
        boolean is194005 = "194005".equals(this.getCorpNo());

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select mb.PartCode_,p.Desc_,p.Spec_,mb.NeedNum_,mb.TakeNum_,(mb.NeedNum_-mb.TakeNum_) as DiffNum_,");
        ds.add("(mb.NeedNum_*p.CostUP_) as CostAmount_,(mb.TakeNum_*p.CostUP_) as BAAmount_,p.CostUP_,");
        ds.add("((mb.NeedNum_-mb.TakeNum_)*p.CostUP_) as DiffAmount_,mb.OrdIt_");
        // 该帐套额外返回订单商品信息
        if (is194005) {
            ds.add(",ob.Desc_ as PDesc,ob.Spec_ as PSpec,ob.PartCode_ as Code_");
        }
        ds.add("from %s mb", "MakeListB");
        ds.add("inner join %s p on mb.CorpNo_=p.CorpNo_ and mb.PartCode_=p.Code_", "PartInfo");
        if (is194005) {
            ds.add("inner join %s ob on ob.CorpNo_=mb.CorpNo_ and ob.TBNo_=mb.OrdNo_", "OrdB");
        }
        ds.add("where mb.CorpNo_='%s' and mb.OrdNo_='%s'", this.getCorpNo(), escapeSql(ordNo));
        ds.open();

        BatchCache<Partstock> partStock = EntityQuery.findBatch(this, Partstock.class);
        while (ds.fetch()) {
            dataOut().append();
            dataOut().copyRecord(ds.current(), new String[0]);
            Optional<Partstock> stock = partStock.get(ds.getString("PartCode_"));
            // A part without a stock record shows stock 0.
            dataOut().setValue("Stock_", stock.isPresent() ? stock.get().getStock_() : 0D);
            if (!showInUP) {
                dataOut().setValue("CostUP_", 0);
                dataOut().setValue("CostAmount_", 0);
                dataOut().setValue("BAAmount_", 0);
                dataOut().setValue("DiffAmount_", 0);
            }
        }
        return true;
    }

    // 领料信息查询
    public boolean takeDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("订单单号不允许为空！", !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun("料号不允许为空！", !headIn.hasValue("PartCode_"));
        String ordNo = headIn.getString("OrdNo_");
        String partCode = headIn.getString("PartCode_");
        int ordIt = headIn.getInt("OrdIt_");
        BuildQuery query = new BuildQuery(this);
        query.add("select * from %s h", "TranC2H");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        query.byField("h.CorpNo_", this.getCorpNo());
        // Only posted documents of types BA and AM are counted as taken material.
        query.byParam(String.format("h.TB_ in ('%s','%s')", TBType.BA.name(), TBType.AM.name()));
        query.byField("h.Final_", 1);
        query.byField("b.OrdNo_", ordNo);
        query.byField("b.PartCode_", partCode);
        // The order line filter applies only when the option is on and OrdIt_ is not 0; otherwise
        // every line of the order with that part is returned.
        if (EnableMakelistbByIt.isOn(this) && ordIt != 0) {
            query.byField("b.OrdIt_", ordIt);
        }
        query.open();
        dataOut().appendDataSet(query.dataSet());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
        }
        return true;
    }

    // 生成排产记录
    public boolean createMKByODIt() throws ServiceException, DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("订单单号不允许为空！", "".equals(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.ManageNo_,h.CusCode_,b.* from %s b", "OrdB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.ToMK_=1", this.getCorpNo(), escapeSql(tbNo));
        ds.open();
        // Only order lines marked ToMK_ = 1 are scheduled; if none are marked, nothing is changed.
        if (ds.eof()) {
            throw new DataQueryException("请先将需要排产的商品排产后再执行此操作！");
        }
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), escapeSql(tbNo));
        dsH.open();
        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            // The book month comes from the order date of the first line. All lines share one
            // order head, so they share that date.
            um.setBookMonth(ds.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            ds.first();
            while (ds.fetch()) {
                // Each order line gets its own schedule number, e.g. order OD001 line 3 gives
                // "OD001-3".
                String mkNo = ds.getString("TBNo_") + "-" + ds.getInt("It_");
                // The quantity is negated so the stock book records it as a reduction, e.g.
                // MakeNum_ 100 gives -100, while ODToMKNum_ stores the positive 100.
                double num = -ds.getDouble("MakeNum_");
                // createMK reads the current row before MakeNum_ is cleared below, so it must stay
                // ahead of the edit.
                this.createMK(mkNo, ds.current());
                ds.edit();
                ds.setValue("ToMK_", 2);
                ds.setValue("MakeNum_", 0);
                ds.setValue("MKNos_", mkNo);
                ds.setValue("ODToMKNum_", num * -1);
                ds.post();
                // 更新生产在制量
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(ds.getFastDate("TBDate_"));
                data.setCwCode(ds.getString("CWCode_"));
                data.setPartCode(ds.getString("PartCode_"));
                data.setMakeNum(num);
            }
            // Stock changes are written once after all lines are processed, inside the same
            // transaction as the line updates.
            um.execute();
            // The count runs over the lines just updated. These were selected with ToMK_ = 1 and
            // each one was set to 2, so with this query the head ends at 2.
            CountRecord count = new CountRecord(ds).run(record -> {
                return record.getString("ToMK_");
            });
            dsH.edit();
            // A head status of 0 takes priority over 1, and 1 takes priority over 2.
            if (count.getCount("0") > 0) {
                dsH.setValue("ToMK_", 0);
            } else if (count.getCount("1") > 0) {
                dsH.setValue("ToMK_", 1);
            } else {
                dsH.setValue("ToMK_", 2);
            }
            dsH.post();
            // Line updates, stock book changes and the head status are committed together; an
            // exception before this point leaves none of them saved.
            tx.commit();
        }
        return true;
    }

    // 累加订单明细的打印次数
    public boolean proProcessPrintTimes() throws DataQueryException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeSql(ordNo),
                escapeSql(ordIt));
        ds.open();
        // A missing order line is an error, not a silent no-op.
        if (ds.eof())
            throw new DataQueryException(String.format("订单 %s 订序 %s 记录不存在，更新打印次数失败！", ordNo, ordIt));

        ds.edit();
        // Increases the stored count by one on each call.
        ds.setValue("PrintTimes_", ds.getInt("PrintTimes_") + 1);
        ds.post();

        return true;
    }

    /**
     * Backslashes and single quotes are doubled so the values can be placed inside quoted SQL
     * text; null is returned as null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
