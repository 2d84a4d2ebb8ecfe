/*
 * Updates one work plan's quantity, date, department and remark, and shifts its production order
 * line's planned total by the quantity change, saving both in one transaction. A missing plan or
 * order line returns a message set instead of throwing.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.manufacture.make.TranMKStore;

public class WorkPlan_modify extends Handle {

    public WorkPlan_modify(IHandle handle) {
        super(handle);
    }

    /**
     * Builds a result that holds only a message and never sets state 1. With no args the text is
     * used as is, so a '%' in it is not parsed as a format.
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

    public DataSet execute(DataSet dataIn) throws DataValidateException {
        // 输入栏位存在性检查
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("派工单号不允许为空！", !headIn.hasValue("TBNo_"));

        // 检查是否存在
        String tbNo = headIn.getString("TBNo_").toUpperCase();
        MysqlQuery work = new MysqlQuery(this);
        work.add("select * from %s", "WorkPlan");
        work.add("where CorpNo_='%s'", this.getCorpNo());
        work.add("and TBNo_='%s'", tbNo);
        work.open();
        if (work.eof())
            return fail("派工单 %s 没有找到，或其内容为空！", tbNo);

        // 取出生产单资料（由检查生产单是否存在开始）
        String ordNo = work.getString("OrdNo_");
        int ordIt = work.getInt("OrdIt_");
        TranMKStore store = TBFactory.getBean(this, TBType.MK);
        store.open(ordNo);

        MysqlQuery cdsOrdH = store.getQuery(0);
        MysqlQuery cdsOrdB = store.getQuery(1);
        DataValidateException.stopRun(String.format("没有找到生产订单：%s", ordNo), cdsOrdH.eof());

        // 检查生产订单项是否存在
        if (!cdsOrdB.locate("It_", ordIt))
            return fail("订单项 %s-%s 没有找到，或其内容为空！", ordNo, ordIt);

        // 启动事务控制
        try (Transaction tx = new Transaction(this)) {
            // Taken before the plan is edited, because afterwards Num_ holds the new value. For
            // example, old 40 and new 50 give +10, so PlanNum_ 100 becomes 110; a lower quantity
            // gives a negative diff.
            double diff = headIn.getDouble("Num_") - work.getDouble("Num_");

            // 更新派工单
            work.edit();
            work.setValue("Num_", headIn.getDouble("Num_"));
            work.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            work.setValue("DeptCode_", headIn.getString("DeptCode_"));
            work.setValue("Remark_", headIn.getString("Remark_"));
            work.post();

            // 更新生产单
            cdsOrdB.edit();
            cdsOrdB.setValue("PlanNum_", cdsOrdB.getDouble("PlanNum_") + diff);
            cdsOrdB.post();

            // Writes the order line edit, which then commits together with the plan post.
            store.save();
            tx.commit();
        }
        return new DataSet().setState(1);
    }
}
