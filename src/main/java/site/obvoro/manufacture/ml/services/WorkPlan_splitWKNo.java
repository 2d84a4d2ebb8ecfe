/*
 * Moves part of one work plan's quantity into a new work plan on the same production order line
 * and leaves the rest on the original. The head gives the plan number and the quantity to move.
 * The new plan copies the date, department, order link and unit price, and both rows are written
 * in one transaction. When the product submit check option is on, two quality-check records, one
 * per plan with its new quantity, are queued after commit.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.Optional;

import org.elasticsearch.common.collect.List;

import site.obvoro.common.admin.options.corp.EnableProductSubmitCheck;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.qcManage.data.GenerateQCData;
import site.obvoro.common.qcManage.entity.QCCheckRegisterHEntity;
import site.obvoro.common.qcManage.queue.QueueGenerateQC;

@LastModified(name = "王明", date = "2023-11-10")
public class WorkPlan_splitWKNo extends Handle {

    public WorkPlan_splitWKNo(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException, WorkingException {
        // 输入栏位存在性检查
        DataRow headIn = dataIn.head();

        String wkNo = headIn.getString("WKNo_");
        DataValidateException.stopRun("派工单号不允许为空！", "".equals(wkNo));

        double newNum = headIn.getDouble("Num_");
        // Zero or negative quantities are rejected before any database access.
        DataValidateException.stopRun("拆分数量不允许小于等于0", newNum <= 0);

        DataSet dataOut = new DataSet();
        // 启动事务控制
        ArrayList<DataRow> queueData = new ArrayList<>();
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery dsOld = new MysqlQuery(this);
            dsOld.add("select * from %s", "WorkPlan");
            dsOld.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), wkNo);
            dsOld.open();
            if (dsOld.eof())
                throw new WorkingException("派工单不存在：" + wkNo);
            // A plan already marked as turned into a requisition cannot be split.
            if (dsOld.getInt("ToBA_") != 0)
                throw new WorkingException(String.format("派工单 %s 已生成领料单，不允许拆分！", wkNo));
            double num = dsOld.getDouble("Num_");

            // Equal quantities are allowed, so splitting the whole amount leaves the original plan
            // at 0 rather than removing it.
            if (newNum > num)
                throw new WorkingException(String.format("拆分数量 %s 不允许大于 派工数量 %s", newNum, num));

            String ordNo = dsOld.getString("OrdNo_");
            String ordIt = dsOld.getString("OrdIt_");

            WorkPlan_append obj = new WorkPlan_append(this);
            // The new plan's It_ is one above the value getMaxIt returns for this order.
            int it = obj.getMaxIt(ordNo);

            String newWKNo = BuildTBNo.CreateOfTB(this, TBType.WK);
            MysqlQuery dsNew = new MysqlQuery(this);
            // No existing plans are needed here; the query serves only to append the new row.
            dsNew.setMaximum(0);
            dsNew.add("select * from %s where CorpNo_='%s'", "WorkPlan", this.getCorpNo());
            dsNew.open();
            dsNew.append();
            dsNew.setValue("CorpNo_", this.getCorpNo());
            dsNew.setValue("TBNo_", newWKNo);
            it++;
            dsNew.setValue("It_", it);
            dsNew.setValue("TBDate_", dsOld.getFastDate("TBDate_"));
            dsNew.setValue("OrdNo_", ordNo);
            dsNew.setValue("OrdIt_", ordIt);
            dsNew.setValue("DeptCode_", dsOld.getString("DeptCode_"));
            dsNew.setValue("Num_", newNum);
            // The new plan starts with ToBA_ 0, so it can itself be split again.
            dsNew.setValue("ToBA_", 0);
            dsNew.setValue("OriUP_", dsOld.getDouble("OriUP_"));
            dsNew.setValue("UpdateUser_", this.getUserCode());
            dsNew.setValue("UpdateDate_", new Datetime());
            dsNew.setValue("AppUser_", this.getUserCode());
            dsNew.setValue("AppDate_", new Datetime());
            dsNew.post();

            dsOld.edit();
            // For example, with an original of 100 and a split of 30, the new plan gets 30 and the
            // original keeps 70. The order line's planned total is not touched because the sum
            // stays the same.
            dsOld.setValue("Num_", num - newNum);
            dsOld.post();

            dataOut.head().setValue("WKNo_", newWKNo);

            // Queue rows are built only after commit. If the order header or line is not found,
            // nothing is queued and the split still stands.
            tx.commit();
            if (EnableProductSubmitCheck.isOn(this)) {
                Optional<Ordh> ordh = EntityQuery.findOne(this, Ordh.class, ordNo);
                if (ordh.isPresent()) {
                    Optional<Ordb> ordb = EntityQuery.findOne(this, Ordb.class, ordNo, ordIt);
                    if (ordb.isPresent()) {
                        // The original plan is queued with its remaining quantity, and the new
                        // plan with the split quantity.
                        queueData.add(DataRow.of("part_code_", ordb.get().getPartCode_(), "obj_code_", ordh.get().getCusCode_(),
                                "tb_", TBType.WK.name(), "src_no_", wkNo, "check_num_", num - newNum));
                        queueData.add(DataRow.of("part_code_", ordb.get().getPartCode_(), "obj_code_", ordh.get().getCusCode_(),
                                "tb_", TBType.WK.name(), "src_no_", newWKNo, "check_num_", newNum));
                    }
                }
            }
        }

        if (EnableProductSubmitCheck.isOn(this)) {
            QueueGenerateQC queue = new QueueGenerateQC();
            for (DataRow dataRow : queueData) {
                GenerateQCData data = new GenerateQCData();
                // Each record wraps one row and uses status 0, where the delete service uses -1.
                data.setDataIn(List.of(dataRow));
                data.setType(QCCheckRegisterHEntity.QCCheckRegisterType.派工检验);
                data.setStatus(0);
                queue.appendToLocal(this, data);
            }
        }

        // The head of the result carries the new plan number as WKNo_.
        return dataOut.setState(1);
    }
}
