/*
 * Adds part demand lines to a production order's material list and records the added quantities as
 * planned stock. execute checks the head and rows, then loads every MakeListB row of the order.
 * For each input row it either raises NeedNum_ on the matching part or appends a new row. It also
 * queues an MrpNumStockData record in an UpdateManager, which is executed before the batch save.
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
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;

public class MakeList_append extends Handle {

    public MakeList_append(IHandle handle) {
        super(handle);
    }

    /**
     * Builds a result holding only a message; the format is applied only when args are given, so a
     * message containing % with no args is kept as written.
     */
    public DataSet fail(String format, Object... args) {
        DataSet dataSet = new DataSet();
        if (args.length > 0)
            dataSet.setMessage(String.format(format, args));
        else
            dataSet.setMessage(format);
        return dataSet;
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("生产订单编号不允许为空！", !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun("要添加的内容为空！", dataIn.size() == 0);
        String ordNo = headIn.getString("OrdNo_");

        MysqlQuery cdsList = new MysqlQuery(this);
        // With batch save, edits stay in memory until save() at the end, so an early return from
        // fail writes nothing to MakeListB.
        cdsList.setBatchSave(true);
        cdsList.add("select * from %s ", "MakeListB");
        cdsList.add("where CorpNo_='%s' and OrdNo_='%s'", getCorpNo(), ordNo);
        cdsList.open();

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        for (dataIn.first(); dataIn.fetch(); ) {
            String partCode = dataIn.getString("PartCode_");
            double num = dataIn.getDouble("NeedNum_");
            if (num <= 0) {
                return fail("需求用量必须大于零：%s", partCode);
            }
            // Appended rows stay in cdsList, so repeated parts in the input merge: inputs of 3 and
            // 2 for a new part leave one row with NeedNum_ 5.
            if (cdsList.locate("PartCode_", partCode)) {
                // Only rows whose PurStatus_ is 0 may be increased.
                if (cdsList.getInt("PurStatus_") != 0) {
                    return fail("不允许修改非待转采购项目： %s", partCode);
                }
                cdsList.edit();
                cdsList.setValue("NeedNum_", cdsList.getDouble("NeedNum_") + num);
                cdsList.post();
            } else {
                cdsList.append();
                cdsList.setValue("OrdNo_", ordNo);
                cdsList.setValue("CorpNo_", getCorpNo());
                cdsList.setValue("PartCode_", partCode);
                cdsList.setValue("NeedNum_", num);
                cdsList.setValue("TakeNum_", 0);
                cdsList.setValue("ReqNum_", 0);
                // CurStock_ is read once, when the row is first appended.
                cdsList.setValue("CurStock_", GetStockTotal.getStockNum(this, getCorpNo(), partCode));
                cdsList.setValue("DullAdd_", 0);
                cdsList.setValue("DullDel_", 0);
                cdsList.setValue("Final_", false);
                cdsList.setValue("Remark_", "");
                cdsList.setValue("AppUser_", getUserCode());
                cdsList.setValue("AppDate_", new Datetime());
                cdsList.setValue("TBDate_", new Datetime().getDate());
                cdsList.post();
            }
            // 待入库数
            MrpNumStockData numData = um.add(new MrpNumStockData());
            numData.setDate(new FastDate());
            numData.setPartCode(partCode);
            numData.setCwCode("仓库");
            numData.setPlanNum(num);
        }
        // 更新库存汇总
        um.execute();
        cdsList.save();
        // State 1 marks success; no rows are returned.
        return new DataSet().setState(1);

    }


}
