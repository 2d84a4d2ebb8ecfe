/*
 * Applies a batch of edits to existing work plans, one input row each, matched by WKNo_ against
 * the plan number. Rows whose plan is not found are skipped without error. When a row carries
 * MakeDate_, the plan's production order header gets that date too.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

public class WorkPlan_saveOriUP extends Handle {

    public WorkPlan_saveOriUP(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException {
        // An input with no rows is rejected before any query runs.
        DataValidateException.stopRun("更新数据不允许为空", dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        for (dataIn.first(); dataIn.fetch();) {
            // The same query object is reused, so it is cleared before each row's lookup.
            ds.clear();
            ds.add("select * from %s", "WorkPlan");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), dataIn.getString("WKNo_"));
            ds.open();

            if (!ds.eof()) {
                ds.edit();

                // OriUP_ and the date are written only when sent, while Remark_ and PlanWorker_
                // are set on every row.
                if (dataIn.current().hasValue("OriUP_")) {
                    ds.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                }
                ds.setValue("Remark_", dataIn.getString("Remark_"));
                if (dataIn.current().hasValue("WKDate_")) {
                    ds.setValue("TBDate_", dataIn.getFastDate("WKDate_"));
                }
                ds.setValue("PlanWorker_", dataIn.getString("PlanWorker_"));
                // These three extra fields are written only for the one company code compared
                // here.
                if ("214021".equals(this.getCorpNo())) {
                    ds.setValue("PlanCar_", dataIn.getString("PlanCar_"));
                    ds.setValue("Carpenter_", dataIn.getString("Carpenter_"));
                    ds.setValue("Tailor_", dataIn.getString("Tailor_"));
                }
                ds.post();

                if (dataIn.current().hasValue("MakeDate_")) {
                    // 同步修改OrdH表的制令日期
                    String tbNo = ds.getString("OrdNo_");

                    // 执行修改
                    BatchScript bs = new BatchScript(this);
                    // Updates the order header keyed by the plan's own order number, not by any
                    // order number in the input.
                    bs.add("update %s set MakeDate_='%s' where CorpNo_='%s' and TBNo_='%s'",
                            "OrdH", dataIn.getFastDate("MakeDate_"), getCorpNo(), tbNo);
                    bs.exec();

                }
            }
        }
        return new DataSet().setState(1);
    }
}
