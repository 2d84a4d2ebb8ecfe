/*
 * Applies finish-status changes sent for the material-list rows (MakeListB) of one production
 * order and adjusts planned stock to match. execute loads all rows for the order, then inside one
 * Transaction matches each input row by PartCode_ and OrdIt_. It rejects rows already at status 1,
 * skips unchanged ones, queues a MrpNumStockData plan adjustment and posts the new Finish_. Books
 * are applied with um.execute before tx.commit, and any fail return inside the try leaves without
 * committing.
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
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;

@LastModified(name = "王明", date = "2023-12-13")
public class MakePlan_finish extends Handle {

    public MakePlan_finish(IHandle handle) {
        super(handle);
    }

    /**
     * Returns a result with only a message; String.format runs only when arguments are passed.
     */
    public DataSet fail(String format, Object... args) {
        DataSet ds = new DataSet();
        if (args.length > 0)
            ds.setMessage(String.format(format, args));
        else
            ds.setMessage(format);
        return ds;
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        // 获取单号，校验单号
        String ordNo = headIn.getString("TBNo_");
        // hasValue rejects a missing or empty TBNo_ before any query runs.
        DataValidateException.stopRun("生产订单编号不允许为空！", !headIn.hasValue("TBNo_"));

        MysqlQuery cdsMakeList = new MysqlQuery(this);
        cdsMakeList.add("select * from %s", "MakeListB");
        cdsMakeList.add("where CorpNo_='%s'", getCorpNo());
        cdsMakeList.add("and OrdNo_='%s'", ordNo);
        cdsMakeList.open();
        if (cdsMakeList.eof()) {
            return fail("订单 %s 的用料表内容为空！", ordNo);
        }
        // 用料表完成状态变更时，同时维护生产备货数量
        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            while (dataIn.fetch()) {
                // 检查单身数据
                DataRow item = dataIn.current();
                // Finish_ must be present on every input row; one missing field ends the whole
                // batch uncommitted.
                if (!item.exists("Finish_")) {
                    return fail("变更状态不允许为空！");
                }
                String partCode = item.getString("PartCode_");
                DataValidateException.stopRun("商品料号不允许为空！", !item.hasValue("PartCode_"));
                // Rows are matched on both part code and order line, so the same part on two order
                // lines is handled separately.
                int ordIt = item.getInt("OrdIt_");
                // 直接定位单身数据
                if (!cdsMakeList.locate("PartCode_;OrdIt_", partCode, ordIt))
                    return fail("订单 %s 没有找到料号为 %s 的记录！", ordNo, partCode);
                // 状态为 1 时不允许再变更
                if (cdsMakeList.getInt("Finish_") == 1) {
                    return fail("商品料号 %s 不允许把状态由 1 改为 %s", partCode, item.getInt("Finish_"));
                }
                // Sending the same status again books nothing and posts nothing.
                if (cdsMakeList.getInt("Finish_") == item.getInt("Finish_"))
                    continue;
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(cdsMakeList.getString("PartCode_"));
                // Every plan adjustment here uses the same fixed warehouse code string rather than
                // a per-row warehouse.
                data.setCwCode("仓库");
                // The remaining quantity NeedNum_ minus TakeNum_ is removed from plan when the new
                // status is 2 and added for any other status; e.g. NeedNum_ 100 and TakeNum_ 30
                // give -70 for 2 and +70 otherwise.
                double num = cdsMakeList.getDouble("NeedNum_") - cdsMakeList.getDouble("TakeNum_");
                if (item.getInt("Finish_") == 2) {
                    data.setPlanNum(num * -1);
                } else {
                    data.setPlanNum(num);
                }

                cdsMakeList.edit();
                cdsMakeList.setValue("Finish_", item.getInt("Finish_"));
                cdsMakeList.post();
            }

            // Books are applied inside the transaction, before commit.
            um.execute();

            tx.commit();
            return new DataSet().setState(1);
        }
    }
}
