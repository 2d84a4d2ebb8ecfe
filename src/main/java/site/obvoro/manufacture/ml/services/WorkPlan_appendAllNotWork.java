/*
 * Creates one dispatch work plan (a WorkPlan row) for each incoming order item row, all inside one
 * transaction, and then queues quality-check requests for them. For each dataIn row it reads the
 * order header and item, checks the department code in QR-scan mode, and appends a WorkPlan
 * record. That record's unit price comes from the latest earlier plan for the same part and
 * department, and its quantity is added to the item's PlanNum_. Each order number touched is
 * collected so that its header ToWK_ status is recomputed once, after all rows are written.
 * Quality-check requests are queued only after commit, and only when the product-submit-check
 * option is on.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import site.obvoro.common.admin.options.corp.EnableProductSubmitCheck;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.qcManage.data.GenerateQCData;
import site.obvoro.common.qcManage.entity.QCCheckRegisterHEntity;
import site.obvoro.common.qcManage.queue.QueueGenerateQC;

@LastModified(name = "王明", date = "2023-11-10")
public class WorkPlan_appendAllNotWork extends Handle {

    public WorkPlan_appendAllNotWork(IHandle handle) {
        super(handle);
    }

    /**
     * Expects dataIn rows carrying OrdNo_, OrdIt_, DeptCode_, TBDate_ and Num_; the empty-order
     * check reads dataIn's current row before the loop, and dispatching needs append rights on
     * make.plan.manage. It returns an empty DataSet with state 1, while any validation failure
     * throws and leaves the transaction uncommitted.
     */
    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataValidateException.stopRun("生产订单号不允许为空！", "".equals(dataIn.getString("OrdNo_")));
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun("您没有派工计划新增权限，不允许派工！", !ps.isAppend());

        MysqlQuery dsPlan = new MysqlQuery(this);
        MysqlQuery cdsOrdB = new MysqlQuery(this);
        MysqlQuery cdsOrdH = new MysqlQuery(this);

        // Order numbers processed in this call; because it is a set, an order with several items
        // has its header status rewritten only once.
        Set<String> items = new HashSet<>();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Quality-check request rows gathered inside the transaction but queued only after it; a
        // run that throws never reaches the queueing block, so it queues nothing.
        List<DataRow> queueData = new ArrayList<>();
        // Part categories (Class2_) that still get a quality-check request for corporation 224023;
        // items of other categories are skipped for that corporation only.
        List<String> class2List = List.of("复材树脂", "胶膜纸", "来料加工", "预浸料");
        try (Transaction tx = new Transaction(this)) {
            // Read once before the loop; it drives both the department-length check below and the
            // BOM process-detail step in writeNum.
            boolean isScanWP = EnableScanWPQRCode.isOn(this);
            dataIn.first();
            while (dataIn.fetch()) {
                int ordIt = dataIn.getInt("OrdIt_");
                String ordNo = dataIn.getString("OrdNo_");

                // A fresh query for each row; it is only opened for corporation 224023 when the
                // order has a ManageNo_, and it supplies the Remark_ of item 1 of the order
                // sharing that ManageNo_.
                MysqlQuery mq = new MysqlQuery(this);
                cdsOrdH.clear();
                cdsOrdH.add("select CusCode_,ManageNo_ from %s", "OrdH");
                cdsOrdH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), ordNo);
                cdsOrdH.openReadonly();
                if ("224023".equals(getCorpNo()) && !Utils.isEmpty(cdsOrdH.getString("ManageNo_"))) {
                    mq.add("select b.Remark_ from %s h", "OrdH");
                    mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
                    mq.add("where h.CorpNo_='%s'", getCorpNo());
                    mq.add("and h.ManageNo_='%s' and b.It_='1'", cdsOrdH.getString("ManageNo_"));
                    mq.openReadonly();
                }
                cdsOrdB.clear();
                cdsOrdB.add("select b.*,p.PartSource_,p.Class2_ from %s b", "OrdB");
                cdsOrdB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
                cdsOrdB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", getCorpNo(), ordNo, ordIt);
                cdsOrdB.open();
                // A missing order item aborts the whole batch, because the exception skips commit.
                if (cdsOrdB.eof()) {
                    throw new DataValidateException(String.format("订单 %s-%s 不存在！", ordNo, ordIt));
                }
                String partCode = cdsOrdB.getString("PartCode_");
                String deptCode = dataIn.getString("DeptCode_");
                // In QR-scan mode the department code must be exactly 12 characters long, which
                // the message calls a second-level department; corporation 224023 is exempt.
                if (isScanWP && deptCode.length() != 12 && !"224023".equals(getCorpNo())) {
                    throw new DataValidateException("派工部门必须是二级部门！");
                }
                FastDate tbDate = dataIn.getFastDate("TBDate_");
                double num = dataIn.getDouble("Num_");
                // 取得派工计划项次
                int it = 1;
                // Finds the highest existing It_ for this order by sorting descending and keeping
                // a single row; if the order has no plans yet, it keeps its starting value.
                dsPlan.clear();
                dsPlan.add("select * from %s", "WorkPlan");
                dsPlan.add("where CorpNo_='%s' and OrdNo_='%s'", getCorpNo(), ordNo);
                dsPlan.add("order by It_ desc");
                dsPlan.setMaximum(1);
                dsPlan.open();
                if (!dsPlan.eof()) {
                    it = dsPlan.getInt("It_") + 1;
                }
                //生成派工计划
                dsPlan.clear();
                // Reopened with a one-row limit so that append() adds to a small dataset instead
                // of loading every plan of the order.
                dsPlan.add("select * from %s", "WorkPlan");
                dsPlan.add("where CorpNo_='%s'", getCorpNo());
                dsPlan.add("and OrdNo_='%s'", ordNo);
                dsPlan.setMaximum(1);
                dsPlan.open();
                dsPlan.append();
                // Each plan gets its own new WK document number.
                String tbNo = BuildTBNo.CreateOfTB(this, TBType.WK);
                dsPlan.setValue("CorpNo_", getCorpNo());
                dsPlan.setValue("TBNo_", tbNo);
                it++;
                dsPlan.setValue("It_", it);
                dsPlan.setValue("TBDate_", tbDate);
                dsPlan.setValue("OrdNo_", ordNo);
                dsPlan.setValue("OrdIt_", ordIt);
                dsPlan.setValue("DeptCode_", deptCode);
                dsPlan.setValue("Num_", num);
                dsPlan.setValue("ToBA_", 0);
                // Unit price copied from the most recent comparable plan, or 0 when none exists;
                // see getLastOriUP.
                dsPlan.setValue("OriUP_", this.getLastOriUP(cdsTmp, ordNo, partCode, deptCode));
                dsPlan.setValue("UpdateUser_", getUserCode());
                dsPlan.setValue("UpdateDate_", new Datetime());
                dsPlan.setValue("AppUser_", getUserCode());
                dsPlan.setValue("AppDate_", new Datetime());
                if ("224023".equals(getCorpNo()) && !mq.eof()) {
                    dsPlan.setValue("Remark_", mq.getString("Remark_"));
                }
                dsPlan.post();
                // 回写 OrdB
                writeNum(num, cdsOrdB, isScanWP, dsPlan.getString("TBNo_"));

                // Recorded before the category check below, so orders whose items are skipped for
                // quality checks still get their header status updated.
                items.add(ordNo);
                String class2 = cdsOrdB.getString("Class2_");
                if ("224023".equals(getCorpNo()) && !class2List.contains(class2)) {
                    continue;
                }
                // 生成质检单
                queueData.add(DataRow.of("part_code_", partCode
                        , "obj_code_", cdsOrdH.getString("CusCode_")
                        , "tb_", TBType.WK.name()
                        , "src_no_", tbNo
                        , "check_num_", num));
            }
            // 更新 OrdH
            for (String tbNo : items) {
                // 更新状态
                this.writeBackHToWK(tbNo, cdsOrdB, cdsOrdH);
            }
            // Commit comes only after every header has been recomputed; an exception anywhere
            // above leaves nothing committed.
            tx.commit();
        }

        // Each collected row becomes its own GenerateQCData of type 派工检验 with status 0 and is
        // appended to the local queue.
        if (EnableProductSubmitCheck.isOn(this)) {
            QueueGenerateQC queue = new QueueGenerateQC();
            for (DataRow dataRow : queueData) {
                GenerateQCData data = new GenerateQCData();
                data.setDataIn(List.of(dataRow));
                data.setType(QCCheckRegisterHEntity.QCCheckRegisterType.派工检验);
                data.setStatus(0);
                queue.appendToLocal(this, data);
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * 查询最近一次派工单价
     */
    private double getLastOriUP(MysqlQuery ds, String ordNo, String partCode, String deptCode) {
        // Picks the latest plan, by TBDate_ up to today, in the same department whose order item
        // is a finalized OrdB row of the same part in another order. Items are matched by joining
        // order number and item number as text: order MK01 item 3 becomes MK013 and must equal
        // TBNo_ joined with It_ of the OrdB row. Returns 0.0 when nothing matches.
        ds.clear();
        ds.setMaximum(1);
        ds.add("select OriUP_ from %s", "WorkPlan");
        ds.add("where CorpNo_='%s' and TBDate_<='%s' and DeptCode_='%s'", getCorpNo(), new Datetime().getDate(), deptCode);
        ds.add("and concat(OrdNo_,OrdIt_) in(");
        ds.add("select concat(TBNo_,It_) from %s where CorpNo_='%s' and PartCode_='%s'", "OrdB", getCorpNo(), partCode);
        ds.add("and TBNo_<>'%s' and Final_=1)", ordNo);
        ds.add("order by TBDate_ desc");
        ds.openReadonly();
        return ds.eof() ? 0.0 : ds.getDouble("OriUP_");
    }

    /**
     * Recomputes the order header's ToWK_ from all its items, reusing and clearing the caller's
     * two queries. Each item is classed as 2 if its ToWK_ or MKFinish_ is 2, as 1 if PlanNum_
     * minus BackNum_ reaches MakeNum_, and as 0 otherwise. The header becomes 0 if any item is 0,
     * otherwise 1 if any item is 1, otherwise 2.
     */
    private void writeBackHToWK(String tbNo, MysqlQuery cdsOrdB, MysqlQuery cdsOrdH) {
        cdsOrdB.clear();
        cdsOrdB.add("select * from %s ", "OrdB");
        cdsOrdB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsOrdB.open();

        cdsOrdH.clear();
        cdsOrdH.add("select * from %s ", "OrdH");
        cdsOrdH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsOrdH.open();

        // 根据表身结果来更新表头
        CountRecord count = new CountRecord(cdsOrdB).run(rs -> {
            if (rs.getInt("ToWK_") == 2) {
                return "2";// 应该不需要计划派工了
            }
            if (rs.getInt("MKFinish_") == 2) {
                return "2";// 产品全部完工
            }
            // Example: PlanNum_ 100, BackNum_ 30 and MakeNum_ 80 give 70, which is below 80, so
            // the item counts as 0 and the header is set to 0.
            return rs.getDouble("PlanNum_") - rs.getDouble("BackNum_") >= rs.getDouble("MakeNum_") ? "1" : "0";
        });

        cdsOrdH.edit();
        if (count.getCount("0") > 0) {
            cdsOrdH.setValue("ToWK_", 0);
        } else if (count.getCount("1") > 0) {
            cdsOrdH.setValue("ToWK_", 1);
        } else {
            cdsOrdH.setValue("ToWK_", 2);
        }
        cdsOrdH.post();
    }

    /**
     * 回写制令表的已计划数量
     */
    private void writeNum(double num, MysqlQuery cdsOrdB, boolean isScanWP, String wpNo) throws DataValidateException {
        String partCode = cdsOrdB.getString("PartCode_");
        cdsOrdB.edit();
        // Adds to the quantity already planned on the item: 40 already planned plus num 25 gives
        // 65.
        cdsOrdB.setValue("PlanNum_", cdsOrdB.getDouble("PlanNum_") + num);
        cdsOrdB.post();

        // In QR-scan mode the part needs a finalized BOM with process rows; without one the
        // exception aborts the whole batch.
        if (isScanWP) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select l2.ProcCode_ from %s b", "BOMB");
            ds.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
            ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", getCorpNo(), partCode);
            ds.openReadonly();
            if (ds.eof()) {
                throw new DataValidateException(String.format("您已启用派工单二维码扫描的生产作业模式，商品%s,%s不存在BOM表，请先维护BOM", cdsOrdB.getString("Desc_"), cdsOrdB.getString("Spec_")));
            }
            // The plan number is set on the dataset head so that QueueWPProcDetail.insert receives
            // it together with every process code of the BOM.
            ds.head().setValue("WPNo_", wpNo);
            QueueWPProcDetail queue = new QueueWPProcDetail();
            queue.insert(this, ds);
        }
    }
}
