/*
 * Dispatches a whole production order at once, giving each eligible item one new WorkPlan row for
 * its full MakeNum_ within a single transaction. The order is opened through the MK document
 * store, which supplies the header and item queries. Validation runs first and returns a message
 * DataSet instead of throwing when an item is not finalized or has no production decision. The
 * order's existing plans are loaded once so already-planned items are skipped, and in QR-scan mode
 * BOM process codes are fetched once and grouped by part. Item edits are saved through
 * store.save() before commit.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import site.obvoro.common.plugins.WorkPlanSkipDeptVerify;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;

public class WorkPlan_batchAppend extends Handle {

    public WorkPlan_batchAppend(IHandle handle) {
        super(handle);
    }

    /**
     * Builds a result that carries only a message; formatting is applied only when arguments are
     * given, so a message containing % with no arguments is passed through unchanged.
     */
    public DataSet fail(String format, Object... args) {
        DataSet dataSet = new DataSet();
        if (args.length > 0) {
            dataSet.setMessage(String.format(format, args));
        } else {
            dataSet.setMessage(format);
        }
        return dataSet;
    }

    /**
     * Head fields OrdNo_, DeptCode_ and TBDate_ are required, and the order number is upper-cased
     * before lookup. Returns one row per created plan holding its WKNo_, with state 1.
     */
    public DataSet execute(DataSet dataIn) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("订单编号不允许为空！", !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun("派工部门不允许为空！", !headIn.hasValue("DeptCode_"));
        DataValidateException.stopRun("上线日期不允许为空！", !headIn.hasValue("TBDate_"));
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun("您没有派工计划新增权限，不允许派工！", !ps.isAppend());

        boolean isScanWP = EnableScanWPQRCode.isOn(this);

        String ordNo = headIn.getString("OrdNo_").toUpperCase();
        String deptCode = headIn.getString("DeptCode_");
        // The 12-character department rule in QR-scan mode can be bypassed through the
        // WorkPlanSkipDeptVerify check.
        if (isScanWP && deptCode.length() != 12 && !WorkPlanSkipDeptVerify.check(this)) {
            throw new WorkingException("派工部门必须是二级部门！");
        }
        String tbDate = headIn.getString("TBDate_");

        // 根据所选的 OrdNo 打开生产订单
        TranMKStore store = TBFactory.getBean(this, TBType.MK);
        store.open(ordNo);
        MysqlQuery cdsOrdH = store.getQuery(0);
        MysqlQuery cdsOrdB = store.getQuery(1);
        DataValidateException.stopRun(String.format("没有找到生产订单：%s", ordNo), cdsOrdH.eof());
        // Any single item that is not finalized, or whose ToMK_ is 0, stops the whole batch before
        // the transaction starts, so no item is dispatched.
        for (DataRow rs : cdsOrdB) {
            if (!rs.getBoolean("Final_")) {
                return fail("订单项 %s-%s 还没有生效，不能进行派工", ordNo, rs.getInt("It_"));
            }
            if (rs.getInt("ToMK_") == 0) {
                return fail("订单项 %s-%s 没有明确是否要安排生产，不能进行派工", ordNo, rs.getInt("It_"));
            }
        }

        // All plans of this order, kept open so that locate() can tell which items are already
        // planned and append() can add new ones.
        MysqlQuery work = new MysqlQuery(this);
        work.add("select * from %s", "WorkPlan");
        work.add("where CorpNo_='%s'", getCorpNo());
        work.add("and OrdNo_='%s'", ordNo);
        work.open();

        WorkPlan_append obj = new WorkPlan_append(this);
        // Starting It_ for new plans; each new plan takes the next value through ++it.
        int it = obj.getMaxIt(ordNo);

        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            // For these two corporations, items are dispatched even when MKFinish_ or Finish_ mark
            // them as done.
            boolean custom = "174003".equals(getCorpNo()) || "204006".equals(getCorpNo());
            DataSet dataOut = new DataSet();
            MysqlQuery mq = new MysqlQuery(this);
            // For corporation 224023 with a ManageNo_, fetches the Remark_ of item 1 of the order
            // sharing that ManageNo_; it is copied onto each new plan.
            if ("224023".equals(getCorpNo()) && !Utils.isEmpty(cdsOrdH.getString("ManageNo_"))) {
                mq.add("select b.Remark_ from %s h", "OrdH");
                mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
                mq.add("where h.CorpNo_='%s'", getCorpNo());
                mq.add("and h.ManageNo_='%s' and b.It_='1'", cdsOrdH.getString("ManageNo_"));
                mq.openReadonly();
            }

            // 找出所有的商品对应的 BOM 工序
            Map<String, List<DataRow>> map = new HashMap<>();
            // One query covers every part of the order; the map keys are part codes and the values
            // are their process rows. When scan mode is off, the map stays empty and is never
            // read.
            if (isScanWP) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                List<String> list = cdsOrdB.records().stream().map(data -> data.getString("PartCode_")).collect(Collectors.toList());
                cdsTmp.add("select l2.ProcCode_,b.PartCode_ from %s b", "BOMB");
                cdsTmp.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
                cdsTmp.addWhere().eq("b.CorpNo_", getCorpNo()).in("b.PartCode_", list).eq("b.Final_", 1).build();
                cdsTmp.openReadonly();
                map = cdsTmp.records().stream().collect(Collectors.groupingBy(item -> item.getString("PartCode_")));
            }

            // 进行派工作业
            cdsOrdB.first();
            while (cdsOrdB.fetch()) {
                if (cdsOrdB.getInt("ToMK_") != 1) {
                    continue;// 仅处理安排生产的明细项
                }
                if (!custom && cdsOrdB.getInt("MKFinish_") != 0) {
                    continue;// MKFinish_ 不为 0 的明细项不再派工
                }
                if (!custom && cdsOrdB.getInt("Finish_") == 2) {
                    continue;// 已完成，不需要再安排计划派工
                }
                int ordIt = cdsOrdB.getInt("It_");
                String partCode = cdsOrdB.getString("PartCode_");
                double planNum = cdsOrdB.getDouble("MakeNum_");
                // Checked before the already-planned test, so a zero MakeNum_ fails the call even
                // for an item that already has a plan; this return also skips commit.
                if (planNum == 0) {
                    return fail("订单%s-%s的制令数量为零，无法派工", ordNo, ordIt);
                }
                // One plan per item: any item whose OrdIt_ already appears in WorkPlan is skipped.
                if (work.locate("OrdIt_", ordIt)) {
                    continue;
                }
                // 添加派工
                work.append();
                work.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.WK));
                work.setValue("CorpNo_", getCorpNo());
                work.setValue("OrdNo_", ordNo);
                work.setValue("OrdIt_", ordIt);
                work.setValue("It_", ++it);
                work.setValue("TBDate_", tbDate);
                work.setValue("Num_", planNum);
                work.setValue("ToBA_", 0);
                work.setValue("DeptCode_", deptCode);
                // Passes the item number because getLastOriUP looks up the part code itself.
                work.setValue("OriUP_", this.getLastOriUP(ds, ordNo, ordIt, deptCode));
                work.setValue("UpdateUser_", getUserCode());
                work.setValue("UpdateDate_", new Datetime());
                work.setValue("AppUser_", getUserCode());
                work.setValue("AppDate_", new Datetime());
                if ("224023".equals(getCorpNo()) && !mq.eof()) {
                    work.setValue("Remark_", mq.getString("Remark_"));
                }
                work.post();

                dataOut.append().setValue("WKNo_", work.getString("TBNo_"));

                cdsOrdB.edit();
                // Sets PlanNum_ to the full MakeNum_ rather than adding to it, since the new plan
                // covers the whole quantity.
                cdsOrdB.setValue("PlanNum_", planNum);
                cdsOrdB.post();

                if (isScanWP) {
                    // A part with no BOM process rows aborts the batch inside the transaction.
                    if (!map.containsKey(partCode)) {
                        throw new WorkingException(String.format("您已启用派工单二维码扫描的生产作业模式，商品%s,%s不存在BOM表，请先维护BOM",
                                cdsOrdB.getString("Desc_"), cdsOrdB.getString("Spec_")));
                    }
                    List<DataRow> temp = map.get(partCode);
                    List<WPProcDetailEntity> items = new ArrayList<>();
                    // One process-detail row per BOM process, tied to the new plan number, with
                    // status 已派工 and OPNum_ and TFNum_ starting at zero.
                    temp.stream().forEach(data -> {
                        WPProcDetailEntity item = new WPProcDetailEntity();
                        item.setCorpNo_(getCorpNo());
                        item.setTBNo_(work.getString("TBNo_"));
                        item.setProcCode_(data.getString("ProcCode_"));
                        item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工);
                        item.setOPNum_(0.0);
                        item.setTFNum_(0.0);
                        items.add(item);
                    });
                    // 保存
                    EntityMany.open(this, WPProcDetailEntity.class).insert(items);

                }
            }
            // Saves the store's edited item rows inside the same transaction, before commit.
            store.save();

            tx.commit();
            return dataOut.setState(1).disableStorage();
        }
    }

    /**
     * 查询最近一次派工单价
     */
    private double getLastOriUP(MysqlQuery ds, String ordNo, int ordIt, String deptCode) throws WorkingException {
        // Works like the price lookup in the single-plan service, but first resolves the part code
        // from the order item and throws if the item does not exist. Example: order MK01 item 3 is
        // matched as the text MK013 against TBNo_ joined with It_ of finalized OrdB rows for that
        // part in other orders. The latest plan in this department dated up to today wins; if none
        // matches, the result is 0.0.
        ds.clear();
        ds.add("select PartCode_ from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), ordNo, ordIt);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format("订单 %s-%s 不存在！", ordNo, ordIt));
        }
        String partCode = ds.getString("PartCode_");
        ds.clear();
        ds.setMaximum(1);
        ds.add("select OriUP_ from %s", "WorkPlan");
        ds.add("where CorpNo_='%s' and concat(OrdNo_,OrdIt_) in(", getCorpNo());
        ds.add("select concat(TBNo_,It_) from %s where CorpNo_='%s' and PartCode_='%s'", "OrdB", getCorpNo(), partCode);
        ds.add("and TBNo_<>'%s' and Final_=1)", ordNo);
        ds.add("and DeptCode_='%s' and TBDate_<='%s'", deptCode, new Datetime().getDate());
        ds.add("order by TBDate_ desc");
        ds.open();
        return ds.eof() ? 0.0 : ds.getDouble("OriUP_");
    }


}
