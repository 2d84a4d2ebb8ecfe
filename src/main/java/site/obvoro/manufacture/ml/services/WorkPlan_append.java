/*
 * Creates work plan rows for one production order from the input rows. Each row gets a new WK
 * document number and the next line number after the order's current maximum. Within one
 * transaction, each dispatched quantity is added to its order line's PlanNum_ through the
 * production-order store. When QR-scan production is on, one process-detail row is also inserted
 * per BOM process of the line's part. Append permission on make.plan.manage and an existing order
 * are required. Each row's unit price comes from the latest earlier dispatch of the same part to
 * the same department.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.manufacture.make.TranMKStore;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;

public class WorkPlan_append extends Handle {

    public WorkPlan_append(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("生产订单号不允许为空！", !headIn.hasValue("OrdNo_"));
        // 检查权限
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun("您没有派工计划新增权限，不允许派工！", !ps.isAppend());

        String ordNo = headIn.getString("OrdNo_");
        MysqlQuery dsPlan = new MysqlQuery(this);
        dsPlan.add("select * from %s", "WorkPlan");
        dsPlan.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", ordNo).build();
        dsPlan.open();
        // New line numbers continue from the order's highest It_.
        int it = getMaxIt(ordNo);

        // 打开生产订单
        TranMKStore store = TBFactory.getBean(this, TBType.MK);
        store.open(ordNo);
        MysqlQuery cdsOrdH = store.getQuery(0);
        MysqlQuery cdsOrdB = store.getQuery(1);
        // Scratch query reused by getLastOriUP for every input row.
        MysqlQuery cdsTmp = new MysqlQuery(this);

        DataValidateException.stopRun(String.format("没有找到生产订单：%s", ordNo), cdsOrdH.eof());

        var isScanWP = EnableScanWPQRCode.isOn(this);

        try (Transaction tx = new Transaction(this);) {
            // 派工计划备注默认取相同管理编号的生产订单第一行明细备注
            MysqlQuery mq = new MysqlQuery(this);
            // For corporation 224023 with a management number, this fetches the line-1 remarks of
            // orders sharing that number. The current row of that result becomes the remark of
            // every new row.
            if ("224023".equals(this.getCorpNo()) && !Utils.isEmpty(cdsOrdH.getString("ManageNo_"))) {
                mq.add("select b.Remark_ from %s h", "OrdH");
                mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
                mq.addWhere()
                        .eq("h.CorpNo_", this.getCorpNo())
                        .eq("h.ManageNo_", cdsOrdH.getString("ManageNo_"))
                        .eq("b.It_", 1)
                        .build();
                mq.openReadonly();
            }
            // 如果启用扫码生产，则提前获取好商品的拆件数据
            Map<String, List<DataRow>> map = new HashMap<String, List<DataRow>>();
            if (isScanWP) {
                var ds = new MysqlQuery(this);
                var list = cdsOrdB.records().stream().map(data -> data.getString("PartCode_")).collect(Collectors.toList());

                ds.add("select l2.ProcCode_,b.PartCode_ from %s b", "BOMB");
                ds.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
                // Reads only final BOMs of the order's parts and groups their process codes by
                // part code, so each input row can look them up without another query.
                ds.addWhere().eq("b.CorpNo_", this.getCorpNo()).in("b.PartCode_", list).eq("b.Final_", 1).build();
                ds.openReadonly();
                map = ds.records().stream().collect(Collectors.groupingBy(item -> item.getString("PartCode_")));
            }

            // Rewinds the input so every row is processed wherever the cursor was left.
            dataIn.first();
            while (dataIn.fetch()) {
                int ordIt = dataIn.getInt("OrdIt_");
                String deptCode = dataIn.getString("DeptCode_");
                // Under scan production, a department code must be exactly 12 characters; a
                // 6-character code aborts the whole call.
                if (isScanWP && deptCode.length() != 12) {
                    throw new WorkingException("派工部门必须是二级部门！");
                }
                FastDate tbDate = dataIn.getFastDate("TBDate_");
                double num = dataIn.getDouble("Num_");
                dsPlan.append();
                dsPlan.setValue("CorpNo_", this.getCorpNo());
                // Every input row gets its own document number, so three rows create three
                // documents.
                dsPlan.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.WK));
                // Pre-increment: with a current maximum of 4, three rows get 5, 6 and 7.
                dsPlan.setValue("It_", ++it);
                dsPlan.setValue("TBDate_", tbDate);
                dsPlan.setValue("OrdNo_", ordNo);
                dsPlan.setValue("OrdIt_", ordIt);
                dsPlan.setValue("DeptCode_", deptCode);
                dsPlan.setValue("Num_", num);
                dsPlan.setValue("ToBA_", 0);
                dsPlan.setValue("OriUP_", getLastOriUP(cdsTmp, ordNo, ordIt, deptCode));
                dsPlan.setValue("UpdateUser_", this.getUserCode());
                dsPlan.setValue("UpdateDate_", new Datetime());
                dsPlan.setValue("AppUser_", this.getUserCode());
                dsPlan.setValue("AppDate_", new Datetime());

                // mq is opened only for this corporation, and the same check keeps other
                // corporations from reading it.
                if ("224023".equals(this.getCorpNo()) && !mq.eof()) {
                    dsPlan.setValue("Remark_", mq.getString("Remark_"));
                }
                dsPlan.post();

                // A missing order line throws before commit, so the transaction is left
                // uncommitted.
                if (!cdsOrdB.locate("It_", ordIt)) {
                    throw new DataValidateException(String.format("订序 %s 没有找到！", ordIt));
                }
                String partCode = cdsOrdB.getString("PartCode_");
                cdsOrdB.edit();
                // Example: PlanNum_ 20 plus a dispatch of 5 becomes 25. The store is saved once
                // after the loop.
                cdsOrdB.setValue("PlanNum_", cdsOrdB.getDouble("PlanNum_") + num);
                cdsOrdB.post();

                // 启用扫码生产
                if (isScanWP) {
                    // Under scan production, a part with no final BOM process rows cannot be
                    // dispatched.
                    if (!map.containsKey(partCode)) {
                        throw new WorkingException(String.format("您已启用派工单二维码扫描的生产作业模式，商品%s,%s不存在BOM表，请先维护BOM", cdsOrdB.getString("Desc_"),
                                cdsOrdB.getString("Spec_")));
                    }
                    List<DataRow> temp = map.get(partCode);
                    List<WPProcDetailEntity> items = new ArrayList<>();
                    temp.stream().forEach(data -> {
                        WPProcDetailEntity item = new WPProcDetailEntity();
                        item.setCorpNo_(this.getCorpNo());
                        // Links each process row to the plan document just posted.
                        item.setTBNo_(dsPlan.getString("TBNo_"));
                        item.setProcCode_(data.getString("ProcCode_"));
                        item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工);
                        item.setOPNum_(0.0);
                        item.setTFNum_(0.0);
                        items.add(item);
                    });

                    EntityMany.open(this, WPProcDetailEntity.class).insert(items);
                }
            }

            // Order-line changes are saved before commit so they share the transaction with the
            // new plan rows.
            store.save();
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * An order with no plan rows gives 0 here when no row comes back, so its first new line is 1.
     */
    public int getMaxIt(String ordNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select max(It_) as It_ from %s ", "WorkPlan");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", ordNo).build();
        ds.open();
        return ds.eof() ? 0 : ds.getInt("It_");
    }

    /**
     * Finds the order line's part, then returns the most recent OriUP_ for that part. It searches
     * plan rows of the same department, dated today or earlier, on final order lines of other
     * orders. It returns 0 when none match and throws when the order line is missing.
     */
    private double getLastOriUP(MysqlQuery ds, String ordNo, int ordIt, String deptCode) throws WorkingException {
        ds.clear();
        ds.add("select PartCode_ from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ordNo).eq("It_", ordIt).build();
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format("订单 %s-%s 不存在！", ordNo, ordIt));
        }
        String partCode = ds.getString("PartCode_");

        ds.clear();
        // Only the first row of the date-descending result is read.
        ds.setMaximum(1);
        ds.add("select OriUP_ from %s", "WorkPlan");
        ds.add("where CorpNo_='%s' and concat(OrdNo_,OrdIt_) in(", this.getCorpNo());
        ds.add("select concat(TBNo_,It_) from %s where CorpNo_='%s' and PartCode_='%s'", "OrdB", this.getCorpNo(),
                escapeSql(partCode));
        ds.add("and TBNo_<>'%s' and Final_=1)", escapeSql(ordNo));
        ds.add("and DeptCode_='%s' and TBDate_<='%s'", escapeSql(deptCode), new Datetime().getDate());
        ds.add("order by TBDate_ desc");
        ds.open();
        return ds.eof() ? 0 : ds.getDouble("OriUP_");
    }

    /**
     * Doubles backslashes and single quotes so a value can sit inside a quoted SQL literal; for
     * example, a'b becomes a''b. Null stays null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
