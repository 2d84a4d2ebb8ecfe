package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.BAOrderPicking;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.manufacture.ml.services.WorkPlan_batchAppend;

@Component
@Scope("prototype")
@Description("领料单")
@LastModified(main = "王明", name = "王明", date = "2024-04-24")
public class TAppTranBA extends CustomService {

    public boolean batchMake() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            String cwCode = dataIn.head().getString("CWCode_");
            //创建领料单In
            DataSet baDataIn = new DataSet();
            // CWCode_ is only copied when present; the same test at the end chooses between the
            // with-location and without-location appenders.
            if (!"".equals(cwCode))
                baDataIn.head().setValue("CWCode_", cwCode);
            baDataIn.head().setValue("ProcCode_", dataIn.head().getString("ProcCode_"));
            baDataIn.head().setValue("ProcName_", dataIn.head().getString("ProcName_"));
            //派工服务类
            WorkPlan_batchAppend wp = new WorkPlan_batchAppend(this);
            // Each detail row of dataIn is one order, and each order creates its own dispatch
            // document; all WKNo_ values collect into one picking request.
            while (dataIn.fetch()) {
                DataSet wpDataIn = new DataSet();
                //创建派工单in
                wpDataIn.head().setValue("OrdNo_", dataIn.getString("OrdNo_"));
                wpDataIn.head().setValue("DeptCode_", dataIn.head().getString("DeptCode_"));
                wpDataIn.head().setValue("TBDate_", dataIn.head().getString("TBDate_"));
                //创建派工单
                DataSet wpDataOut = wp.execute(wpDataIn);
                // Any failed dispatch aborts the whole batch; the transaction is closed without
                // commit, so earlier dispatches are undone too.
                DataValidateException.stopRun(wpDataOut.message(), wpDataOut.state() != 1);
                // Resets the cursor so the fetch loop reads all returned dispatch rows from the
                // start.
                wpDataOut.first();
                while (wpDataOut.fetch()) {
                    //领料单in
                    baDataIn.append().setValue("WKNo_", wpDataOut.getString("WKNo_"));
                }
            }
            //未启用 BAOrderPicking 时才生成领料单
            boolean isBAop = BAOrderPicking.isOn(this);
            // When order picking is on, only dispatch documents are created and no picking
            // document is produced here.
            if (!isBAop) {
                //仓位不为空领料单服务类
                TAppTranBA_batchAppend batchAppend = new TAppTranBA_batchAppend();
                batchAppend.setSession(this.getSession());
                //仓位为空领料单服务类
                TAppTranBA_batchAppendNoCWCode batchAppendNoCWCode = new TAppTranBA_batchAppendNoCWCode();
                batchAppendNoCWCode.setSession(this.getSession());
                // Both appenders run inside this method's open transaction because they receive
                // this as the caller.
                DataSet baDataOut = !"".equals(cwCode) ? batchAppend.execute(this, baDataIn) : batchAppendNoCWCode.execute(this, baDataIn);
                DataValidateException.stopRun(baDataOut.message(), baDataOut.state() != 1);
            }
            // Commit happens only after every dispatch and the picking document succeed.
            tx.commit();
            return true;
        }
    }

    /**
     * 194005 仅创建派工单
     */
    public boolean batchMake_194005() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            //派工服务类
            WorkPlan_batchAppend wp = new WorkPlan_batchAppend(this);
            while (dataIn.fetch()) {
                DataSet wpDataIn = new DataSet();
                //创建派工单in
                wpDataIn.head().setValue("OrdNo_", dataIn.getString("OrdNo_"));
                wpDataIn.head().setValue("DeptCode_", dataIn.head().getString("DeptCode_"));
                wpDataIn.head().setValue("TBDate_", dataIn.head().getString("TBDate_"));
                //创建派工单
                DataSet wpDataOut = wp.execute(wpDataIn);
                DataValidateException.stopRun(wpDataOut.message(), wpDataOut.state() != 1);
            }
            tx.commit();
            return true;
        }
    }

    //领料单合并打印接口
    public boolean getMergePrintData() throws
            DataValidateException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        //领料单号
        String tbNos = headIn.getString("TBNo_");
        DataValidateException.stopRun("合并打印单号不允许为空！", "".equals(tbNos));
        List<Object> tbNo = new ArrayList<>();
        String[] items = tbNos.split(",");
        Collections.addAll(tbNo, items);
        BuildQuery builder = new BuildQuery(this);
        builder.byField("b.CorpNo_", this.getCorpNo());
        builder.byField("h.TB_", TBType.BA.name());
        // tbNo holds the raw split pieces, so an input like "A,,B" or a trailing comma adds empty
        // strings to the range, and spaces around commas are kept.
        builder.byRange("b.TBNo_", tbNo.toArray(new String[]{}));
        builder.add("select h.DeptCode_,h.ManageNo_,b.Desc_,b.Spec_,b.PartCode_,");
        //224023 需要带出订单、派工单等字段
        if ("224023".equals(this.getCorpNo())) {
            MysqlQuery whQuery = new MysqlQuery(this);
            whQuery.add("select WHCode_ from %s", "TranC2H");
            // Only the first TBNo_ in the list decides the warehouse check; the other merged
            // documents are assumed to share its warehouse.
            whQuery.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", items[0]).build();
            whQuery.openReadonly();
            boolean isFiber = "纤维仓".equals(whQuery.getString("WHCode_"));
            //纤维仓按订单合并
            builder.setOrderText(String.format("group by %sb.PartCode_", isFiber ? "b.OrdNo_," : ""));
            builder.setOrderText("order by pi.Class1_,b.PartCode_");
            builder.add("b.CurStock_,b.Rate1_,b.OrdNo_,b.OrdIt_,b.WKNo_,h.WHCode_,b.AxleNum_,");
            builder.add("sum(b.SingleWeight_) as SingleWeight_,sum(b.SingleLength_) as SingleLength_,");
        } else {
            builder.setOrderText("group by b.PartCode_");
        }
        builder.add("h.UpdateUser_,pi.CWCode_,b.Unit_,sum(b.Num_) as Num_,pi.DefaultCW_ from %s b ", "TranC2B");
        builder.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranC2H");
        builder.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTmp = builder.open();
        //部门
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        ReportOptions app = new ReportOptions(this);
        this.dataOut().head().setValue("Remark_", tbNos);
        this.dataOut().head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
        this.dataOut().head().setValue("CorpName_", app.getCorpName());
        // The department is taken from the first grouped row only; when the merged documents
        // belong to different departments, only the first one is printed.
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
        this.dataOut().head().setValue("DeptName_", deptName);
        this.dataOut().head().setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
        Set<String> manageNos = new HashSet<>();
        // first() resets the cursor so the fetch loop starts from row one, since the reads above
        // left it positioned on the current record.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            manageNos.add(cdsTmp.getString("ManageNo_"));
            this.dataOut().append();
            // The line number comes from the grouped result's record number, so It_ counts merged
            // parts, not source lines.
            this.dataOut().setValue("It_", cdsTmp.recNo());
            this.dataOut().setValue("TBNo_", tbNos.split(",")[0]);
            this.dataOut().setValue("UpdateName_", UserList.getName(cdsTmp.getString("UpdateUser_")));
            this.dataOut().copyRecord(cdsTmp.current());
            this.dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTmp.getString("PartCode_")));
            if ("224023".equals(this.getCorpNo())) {
                //224023 补充近三日未领数量和生产单信息
                appendPrintDataBy224023(cdsTmp);
                // WKNum_ is reset to 0 here so rows without a matching order keep 0 after the
                // order-level totals below are filled in.
                this.dataOut().setValue("WKNum_", 0);
            }
        }
        //224023 按订单汇总派工数量并补充生产单信息
        if ("224023".equals(this.getCorpNo())) {
            MysqlQuery wkQuery = new MysqlQuery(this);
            wkQuery.add("select b.OrdNo_,sum(w.Num_) as Num_ from %s b", "TranC2B");
            wkQuery.add("inner join %s w on b.CorpNo_=w.CorpNo_ and w.TBNo_=b.WKNo_", "WorkPlan");
            wkQuery.addWhere().eq("b.CorpNo_", getCorpNo()).in("b.TBNo_", tbNo).build();
            wkQuery.add("group by b.OrdNo_");
            wkQuery.openReadonly();
            this.dataOut().first();
            while (this.dataOut().fetch()) {
                // locate matches on OrdNo_ only, so every part row of the same order receives the
                // same order-level dispatch total.
                if (wkQuery.locate("OrdNo_", this.dataOut().getString("OrdNo_"))) {
                    this.dataOut().setValue("WKNum_", wkQuery.getDouble("Num_"));
                }
                // Rows without an order number keep their printed values and are skipped, because
                // setMakeListBInfo needs an order to look up.
                if (Utils.isEmpty(this.dataOut().getString("OrdNo_"))) {
                    continue;
                }
                // This repeats setMakeListBInfo for rows already filled in
                // appendPrintDataBy224023, so the values written here, in the order-total pass,
                // are the ones that remain.
                this.setMakeListBInfo(this.dataOut(), this.dataOut().getString("OrdNo_"), this.dataOut().getString("OrdIt_"), this.dataOut().getString("PartCode_"));
            }
        }
        //184009 将各单的管理编号拼接到备注
        if ("184009".equals(getCorpNo())) {
            // HashSet gives no order, so the management numbers in the remark appear in an
            // unspecified order, joined by ", ".
            this.dataOut().head().setValue("Remark_", manageNos.toString().replace("[", "").replace("]", ""));
        }
        return true;
    }

    /**
     * Writes onto the current dataOut record, so it must be called after append and copyRecord for
     * the same cdsTmp row.
     */
    private void appendPrintDataBy224023(MysqlQuery cdsTmp) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select sum(b.Num_) as NoTakeNum_ from %s h", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", getCorpNo())
                .eq("b.PartCode_", cdsTmp.getString("PartCode_"))
                .gt("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -3))
                .eq("h.DeptCode_", cdsTmp.getString("DeptCode_"))
                .eq("h.WHCode_", cdsTmp.getString("WHCode_"))
                .eq("h.Status_", 0).build();
        query.openReadonly();
        // An aggregate sum normally returns one row even with no match, in which case NoTakeNum_
        // may read as null or 0.
        this.dataOut().setValue("NoTakeNum_", query.eof() ? 0 : query.getDouble("NoTakeNum_"));
        if (cdsTmp.current().hasValue("OrdNo_")) {
            //补充生产单明细信息
            setMakeListBInfo(this.dataOut(), cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"), cdsTmp.getString("PartCode_"));
            //获取ManageNo_
            query.clear();
            query.add("select ManageNo_ from %s", "OrdH");
            query.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", cdsTmp.getString("OrdNo_")).build();
            query.openReadonly();
            this.dataOut().setValue("OrdManageNo_", query.eof() ? "" : query.getString("ManageNo_"));
        }
    }

    public boolean getSortData() throws DataQueryException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String ATBNo = headIn.getString("TBNo_");
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);
        // The header copies only the current row of cdsTranH, which assumes OpenTranDetail leaves
        // it on the single header record.
        this.dataOut().head().copyValues(cdsTranH.current());
        this.dataOut().appendDataSet(cdsTranB);
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            String partCode = this.dataOut().getString("PartCode_");
            this.setPartClass(this.dataOut(), partCode);
        }
        return true;
    }

    public boolean updateWKDate() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String wkNo = headIn.getString("WKNo_");
        DataValidateException.stopRun("派工单号不允许为空！", "".equals(wkNo));

        String tbDate = headIn.getString("TBDate_");
        DataValidateException.stopRun("上线日期不允许为空！", "".equals(tbDate));

        // Changing the start date requires the append right on the dispatch plan, not a modify
        // right.
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun("您没有派工计划新增权限，不允许修改上线日期！", !ps.isAppend());

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "WorkPlan");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", wkNo).build();
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException("派工单号不存在！" + wkNo);
        } else {
            ds.edit();
            ds.setValue("TBDate_", tbDate);
            ds.post();
            return true;
        }
    }

    //批量修改派工单上线日期
    public boolean batchUpdateWKDate() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbDate = headIn.getString("TBDate_");
        DataValidateException.stopRun("上线日期不允许为空！", "".equals(tbDate));
        DataSet dataIn = this.dataIn();
        // Rejects a request with no detail rows; rows with an empty WKNo_ still pass this check.
        DataValidateException.stopRun("派工单号不允许为空！", dataIn.eof());
        List<String> wkNos = new ArrayList<>();
        while (dataIn.fetch()) {
            wkNos.add(dataIn.getString("WKNo_"));
        }
        //获取派工单数据
        BuildQuery builder = new BuildQuery(this);
        builder.byField("CorpNo_", this.getCorpNo());
        builder.byRange("TBNo_", wkNos.toArray(new String[]{}));
        builder.add("select * from %s", "WorkPlan");
        MysqlQuery ds = builder.open();
        // Dispatch numbers that do not exist are skipped silently, unlike updateWKDate, which
        // throws. There is no transaction, so each post is stored on its own.
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("TBDate_", tbDate);
            ds.post();
        }
        return true;
    }

    public boolean updateWorkDept() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("派工部门不允许为空！", "".equals(deptCode));
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("派工单号不允许为空！", dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            //获取派工单数据
            List<String> wkNos = new ArrayList<>();
            while (dataIn.fetch()) {
                wkNos.add(dataIn.getString("WKNo_"));
            }
            BuildQuery builder = new BuildQuery(this);
            builder.byField("CorpNo_", this.getCorpNo());
            builder.byRange("TBNo_", wkNos.toArray(new String[]{}));
            builder.add("select * from %s", "WorkPlan");
            MysqlQuery ds = builder.open();
            while (ds.fetch()) {
                // A dispatch already turned into a picking document blocks the whole batch; the
                // transaction rolls back every change made so far.
                if (ds.getInt("ToBA_") != 0) {
                    throw new DataValidateException(String.format("派工单 %s 已生成领料单，不允许变更部门！", ds.getString("TBNo_")));
                }
                ds.edit();
                ds.setValue("DeptCode_", deptCode);
                // cdsTmp is reused for each lookup because getLastOriUP clears it first.
                ds.setValue("OriUP_", getLastOriUP(cdsTmp, ds.getString("OrdNo_"), ds.getInt("OrdIt_"), deptCode, ds.getDouble("OriUP_")));
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 根据订单信息获取上一个单价
     */
    private double getLastOriUP(MysqlQuery ds, String ordNo, int ordIt, String deptCode, double def) throws DataQueryException {
        //获取某笔订单数据
        ds.clear();
        ds.add("select PartCode_ from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ordNo).eq("It_", ordIt).build();
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(String.format("订单 %s-%s 不存在！", ordNo, ordIt));
        }
        String partCode = ds.getString("PartCode_");
        //获取同一产品其他已完成订单在该部门最近一次的派工单价
        ds.clear();
        // Together with the descending date order, this takes only the latest price from a
        // finished different order in the same department, dated no later than today.
        ds.setMaximum(1);
        ds.add("select w.OriUP_ from %s w", "WorkPlan");
        ds.add("inner join %s o on w.CorpNo_=o.CorpNo_ and w.OrdNo_=o.TBNo_ and w.OrdIt_=o.It_", "OrdB");
        ds.addWhere()
                .eq("w.CorpNo_", this.getCorpNo())
                .eq("o.PartCode_", partCode)
                .neq("o.TBNo_", ordNo)
                .eq("o.Final_", 1)
                .eq("w.DeptCode_", deptCode)
                .lte("w.TBDate_", new Datetime().getDate())
                .build();
        ds.add("order by w.TBDate_ desc");
        ds.open();
        // A missing or zero price keeps the dispatch's current price, so a change of department
        // never sets the price to 0.
        if (ds.eof() || ds.getDouble("OriUP_") == 0) {
            return def;
        }
        return ds.getDouble("OriUP_");
    }

    public boolean getBAData() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranC2H");
        dsH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        DataValidateException.stopRun("领料单号不存在！", dsH.eof());

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        ReportOptions app = new ReportOptions(this);
        this.dataOut().head().setValue("TBNo_", tbNo);
        this.dataOut().head().setValue("TBDate_", dsH.getFastDate("TBDate_"));

        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        this.dataOut().head().setValue("DeptName_", deptName);
        this.dataOut().head().setValue("CorpName_", app.getCorpName());
        this.dataOut().head().setValue("PrintUser_", UserList.getName(this.getUserCode()));

        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppUser_", UserList.getName(appUser));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "TranC2B");
        dsB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
        this.dataOut().appendDataSet(dsB);
        // Product info uses only the order of the current dsB row after appending, effectively a
        // single line, so a picking document spanning several orders shows one order's product.
        this.setProductInfo(this.dataOut(), dsB.getString("OrdNo_"), dsB.getString("OrdIt_"));
        return true;
    }

    //未领完成明细
    public boolean searchTakeDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("领料单号不允许为空！", "".equals(tbNo));

        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun("订单单号不允许为空！", "".equals(ordNo));

        MysqlQuery dsMake = new MysqlQuery(this);
        dsMake.add("select mb.*,p.Desc_,p.Spec_,p.Unit_ from %s mb", "MakeListB");
        dsMake.add("inner join %s p on mb.CorpNo_=p.CorpNo_ and mb.PartCode_=p.Code_", "PartInfo");
        dsMake.addWhere().eq("mb.CorpNo_", this.getCorpNo()).eq("mb.OrdNo_", ordNo).build();
        dsMake.open();
        this.dataOut().appendDataSet(dsMake);

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "TranC2B");
        dsB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("OrdNo_", ordNo).build();
        dsB.open();
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            // DiffNum is need minus taken, and is negative when more was taken than needed.
            this.dataOut().setValue("DiffNum", this.dataOut().getDouble("NeedNum_") - this.dataOut().getDouble("TakeNum_"));
            // locate matches on PartCode_ only, so when the picking document has several lines for
            // one part, only the first one's Num_ is used.
            if (dsB.locate("PartCode_", this.dataOut().getString("PartCode_"))) {
                this.dataOut().setValue("Num_", dsB.getDouble("Num_"));
            }
        }
        return true;
    }
}
