/*
 * Deletes one usage row of a production order, identified by order number, part code and order
 * line. It refuses the deletion if the row is missing or its PurStatus_ is not 0. Otherwise it
 * books the negative of the row's NeedNum_ as planned quantity in the stock-total book and then
 * deletes the row.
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
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;

@LastModified(name = "王明", date = "2023-12-13")
public class MakeList_delete extends Handle {

    public MakeList_delete(IHandle handle) {
        super(handle);
    }

    /**
     * Returns a message-only DataSet; format is applied only when args are given.
     */
    public DataSet fail(String format, Object... args) {
        DataSet ds = new DataSet();
        if (args.length > 0) {
            ds.setMessage(String.format(format, args));
        } else {
            ds.setMessage(format);
        }
        return ds;
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("生产订单编号不允许为空！", !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun("商品编号不允许为空！", !headIn.hasValue("PartCode_"));

        String ordNo = headIn.getString("OrdNo_");
        String partCode = headIn.getString("PartCode_");
        // OrdIt_ is not checked for presence but is part of the lookup key.
        int ordIt = headIn.getInt("OrdIt_");

        MysqlQuery cdsList = new MysqlQuery(this);
        cdsList.add("select * from %s ", "MakeListB");
        SqlWhere where = cdsList.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("OrdNo_", ordNo);
        where.eq("PartCode_", partCode);
        where.eq("OrdIt_", ordIt);
        where.build();
        cdsList.open();
        if (cdsList.eof()) {
            return fail("订单用料表中，找不到：%s", partCode);
        } else if (cdsList.getInt("PurStatus_") != 0) {
            return fail("只允许删除待转采购的项目： %s", partCode);
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());

        MrpNumStockData data = um.add(new MrpNumStockData());
        data.setDate(new FastDate());
        data.setPartCode(partCode);
        data.setCwCode("仓库");
        // Reverses the row's planned quantity, e.g. NeedNum_ 8 books -8, under the literal
        // warehouse code 仓库.
        data.setPlanNum(cdsList.getDouble("NeedNum_") * -1);

        // The booking runs first; the delete then removes the current row of cdsList.
        um.execute();
        cdsList.delete();

        return new DataSet().setState(1);
    }
}
