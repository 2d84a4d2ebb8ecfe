/*
 * Deletes one or more work plans of a single production order and takes their quantities back off
 * the order lines. The head carries the order number, and each data row carries a plan number.
 * Each plan is checked for live material requisitions before it is removed, and all of this runs
 * in one transaction that ends by saving the order store. After commit, when the product submit
 * check option is on, one quality-check record per deleted plan is queued with status -1.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.admin.options.corp.EnableProductSubmitCheck;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.manufacture.make.TranMKStore;
import site.obvoro.common.qcManage.data.GenerateQCData;
import site.obvoro.common.qcManage.entity.QCCheckRegisterHEntity;
import site.obvoro.common.qcManage.queue.QueueGenerateQC;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;

@LastModified(name = "王明", date = "2023-11-10")
public class WorkPlan_delete extends Handle {

    public WorkPlan_delete(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException {
        // 输入栏位存在性检查
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("生产订单号不允许为空！", !headIn.hasValue("OrdNo_"));

        // 检查是否存在
        String ordNo = headIn.getString("OrdNo_");
        // Loads all plans of this order once, and each input row is then found with locate, so a
        // plan number that belongs to another order fails as not found.
        MysqlQuery dsPlan = new MysqlQuery(this);
        dsPlan.add("select * from %s", "WorkPlan");
        dsPlan.add("where CorpNo_='%s'", this.getCorpNo());
        dsPlan.add("and OrdNo_='%s'", ordNo);
        dsPlan.open();

        // 取出生产单资料（由检查生产单是否存在开始）
        TranMKStore store = TBFactory.getBean(this, TBType.MK);
        store.open(ordNo);
        MysqlQuery cdsOrdH = store.getQuery(0);
        MysqlQuery cdsOrdB = store.getQuery(1);
        DataValidateException.stopRun(String.format("没有找到生产订单：%s", ordNo), cdsOrdH.eof());
        // 启动事务控制
        List<DataRow> queueData = new ArrayList<>();
        // Read once before the loop, so every row uses the same setting.
        boolean isScanWP = EnableScanWPQRCode.isOn(this);
        // Plan deletions and order line edits share this transaction, and commit is reached only
        // after the store is saved, so nothing is committed if any row throws.
        try (Transaction tx = new Transaction(this)) {
            for (DataRow rs : dataIn) {
                String tbNo = rs.getString("TBNo_");
                if (!dsPlan.locate("TBNo_", tbNo))
                    throw new DataValidateException(String.format("找不到派工单号 %s", tbNo));

                // 若有效的领料单存在，则不允许删除
                MysqlQuery dsBA = new MysqlQuery(this);
                // Collects requisition numbers from lines tied to this order and plan whose header
                // status is above -1; DISTINCT keeps a requisition with several lines from
                // repeating.
                dsBA.add("select distinct(h.TBNo_) from %s b", "TranC2B");
                dsBA.add("inner join %s h", "TranC2H");
                dsBA.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
                dsBA.add("where b.CorpNo_='%s' and h.Status_ > -1", this.getCorpNo());
                dsBA.add("and b.OrdNo_='%s' and b.WKNo_='%s'", ordNo, tbNo);
                dsBA.open();

                if (dsBA.size() > 0) {
                    StringBuffer errorMsg = new StringBuffer();
                    dsBA.first();
                    // Joins the numbers with commas; for example, requisitions A and B give "A,B".
                    while (dsBA.fetch()) {
                        if (errorMsg.length() > 0)
                            errorMsg.append(",");
                        errorMsg.append(dsBA.getString("TBNo_"));
                    }
                    throw new DataValidateException(String
                            .format("派工单 %s 存在有效的领料单 %s 不允许删除！", dsPlan.getString("TBNo_"), errorMsg.toString()));
                }

                // These values are read before delete because the current row is gone afterwards.
                String wpNo = dsPlan.getString("TBNo_");
                int ordIt = dsPlan.getInt("OrdIt_");
                double num = dsPlan.getDouble("Num_");
                dsPlan.delete();

                // 更新生产单
                if (!cdsOrdB.locate("It_", ordIt)) {
                    throw new DataValidateException(String.format("订序 %s 没有找到！", ordIt));
                }

                cdsOrdB.edit();
                // Takes the deleted quantity back off the line's planned total; for example,
                // PlanNum_ 100 minus a plan of 30 leaves 70. The change is held in the store until
                // save.
                cdsOrdB.setValue("PlanNum_", cdsOrdB.getDouble("PlanNum_") - num);
                cdsOrdB.post();

                // 删除过站条码
                if (isScanWP) {
                    // Removes the pass-station records keyed by this plan number, only when the
                    // scan option is on.
                    EntityMany.open(this, WPProcDetailEntity.class, wpNo).deleteAll();
                }

                // Collected here but queued only after commit, so no check record is sent for a
                // delete that failed.
                queueData.add(DataRow.of("part_code_", cdsOrdB.getString("PartCode_"), "obj_code_", cdsOrdH.getString("CusCode_"),
                        "tb_", TBType.MK.name(), "src_no_", tbNo));
            }

            store.save();
            tx.commit();
        }

        if (EnableProductSubmitCheck.isOn(this)) {
            QueueGenerateQC queue = new QueueGenerateQC();
            for (DataRow dataRow : queueData) {
                GenerateQCData data = new GenerateQCData();
                data.setDataIn(List.of(dataRow));
                data.setType(QCCheckRegisterHEntity.QCCheckRegisterType.派工检验);
                data.setStatus(-1);
                queue.appendToLocal(this, data);
            }
        }

        return new DataSet().setState(1);
    }
}
