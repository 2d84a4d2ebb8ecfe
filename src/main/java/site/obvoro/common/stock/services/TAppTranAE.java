/*
 * Creates other-receipt documents and puts them into effect, in two separate calls. append assigns
 * a new number, copies the input header and lines, and sums the line quantities into the header
 * total. It inserts everything in one transaction. updateStatus1 reads a draft header of type AE
 * by number and turns each stored line into a stock entry for the total and detail books, and
 * optionally into department work-in-process stock. It then marks the lines and the header final
 * in the same transaction.
 */
package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.RowInsert;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.manufacture.op.services.UpdateDeptStock;

/**
 * 其它入库单（AE，存于 TranC2H/TranC2B）：新增，与生效（各明细数量入其仓别的库存；传入 AdjustDeptStock 时亦入单头部门的在制库存）
 */
@Component
public class TAppTranAE implements IService {

    public DataSet append(IHandle handle, DataSet dataIn) throws DataValidateException {
        // An empty body is rejected before numbering, so a failed call never reaches BuildTBNo.
        DataValidateException.stopRun("其它入库单的单身不允许为空！", dataIn.eof());
        // The number is taken before the transaction opens and is reused for the header and for
        // every line.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.AE);
        try (Transaction tx = new Transaction(handle)) {
            DataRow head = new DataRow();
            // The header starts as a copy of the input header; company, type, number and creator,
            // set next, override any input values with the same names.
            head.copyValues(dataIn.head());
            head.setValue("CorpNo_", handle.getCorpNo());
            head.setValue("TB_", TBType.AE.name());
            head.setValue("TBNo_", tbNo);
            head.setValue("AppUser_", handle.getUserCode());
            head.setValue("AppDate_", new Datetime());
            // Running total of line Num_; for example, lines of 3 and 4.5 give a TNum_ of 7.5.
            double num = 0;
            for (DataRow row : dataIn) {
                DataRow b = new DataRow();
                // Each line is copied as given, and only company and number are forced, so It_ and
                // the other columns must come from the caller.
                b.copyValues(row);
                b.setValue("CorpNo_", handle.getCorpNo());
                b.setValue("TBNo_", tbNo);
                RowInsert.insert(handle, "TranC2B", b);
                num += row.getDouble("Num_");
            }
            head.setValue("TNum_", num);
            // The header is inserted after all lines so that TNum_ already holds the sum; the
            // header and lines commit together or not at all.
            RowInsert.insert(handle, "TranC2H", head);
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        // The new number is returned in the head so the caller can open or effect the document.
        return dataOut.setState(1);
    }

    public DataSet updateStatus1(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, WorkingException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // Filtering on TB_ as well means a number stored in TranC2H under another type is treated
        // as not found.
        DataSet head = ParamQuery.open(handle,
                "select UID_,Status_,DeptCode_,TBDate_ from TranC2H where CorpNo_=? and TBNo_=? and TB_=?",
                handle.getCorpNo(), tbNo, TBType.AE.name());
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        // Any non-zero status is refused, so a second call on an effected document cannot post the
        // stock twice.
        if (head.getInt("Status_") != 0)
            throw new WorkingException("只有草稿状态的单据才允许生效！");
        try (Transaction tx = new Transaction(handle)) {
            UpdateManager um = new UpdateManager(handle);
            // Stock is booked into the current month rather than the month of TBDate_, while the
            // department update below uses TBDate_.
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook());
            for (DataRow row : ParamQuery.open(handle, "select PartCode_,CWCode_,Num_ from TranC2B where CorpNo_=? and TBNo_=?",
                    handle.getCorpNo(), tbNo)) {
                // Each stored line becomes one stock entry, dated now with its positive quantity,
                // and execute below applies these entries to both books.
                StockData data = um.add(new StockData());
                data.setDate(new Datetime());
                data.setPartCode(row.getString("PartCode_"));
                data.setCwCode(row.getString("CWCode_"));
                data.setStock(row.getDouble("Num_"));
                // 在制库存调整：明细数量同时计入单头部门的在制库存
                if (headIn.getBoolean("AdjustDeptStock")) {
                    // The department stock is updated line by line, at this point in the loop, not
                    // through the update manager.
                    UpdateDeptStock upDept = Application.getBean(handle, UpdateDeptStock.class);
                    upDept.setTBDate(head.getFastDate("TBDate_"));
                    upDept.setDeptCode(head.getString("DeptCode_"));
                    upDept.setPartCode(row.getString("PartCode_"));
                    upDept.setInNum(row.getDouble("Num_"));
                    upDept.exec();
                }
            }
            // Book updates run after every line has been collected and still inside the
            // transaction.
            um.execute();
            // Lines and header are flagged final only after the stock has been posted, within the
            // same transaction.
            ParamQuery.exec(handle, "update TranC2B set Final_=1 where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
            // The header is updated by the UID_ read above; Status_ 1 makes the draft check refuse
            // any later call.
            ParamQuery.exec(handle, "update TranC2H set Status_=1,Final_=1,UpdateUser_=?,UpdateDate_=? where UID_=?",
                    handle.getUserCode(), new Datetime().toString(), head.getInt("UID_"));
            tx.commit();
        }
        return new DataSet().setState(1);
    }
}
