/*
 * Handles delivery notes stored in TranB1H (head) and TranB1B (lines). append writes a new draft
 * note. updateStatus1 takes stock out and adds the shipped quantity to the order lines. recycle
 * voids a note, and reverses that movement first when the note is final. The last two both use
 * open to load the head, move to post stock and order quantities with a sign, and setStatus to
 * write the status, which sets Final_ true exactly when the new status is 1.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;

/**
 * 送货单（TranB1H、TranB1B）：新增、生效（出库，回写订单出货数量）与作废（已生效的先退回）
 */
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService {

    /** 以传入的单头与单身新增送货单，返回单号 TBNo_ */
    public boolean append() {
        // The number is taken before the transaction opens, so it is obtained even if the inserts
        // below are rolled back.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.BC);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery head = new MysqlQuery(this);
            // The condition 1=0 opens an empty result that still has the table's columns, which
            // gives a buffer for appending new records.
            head.add("select * from %s where 1=0", "TranB1H");
            head.open();
            head.append();
            // The input head is copied first, so the fields set after it override any company,
            // type, number, status or audit values the caller passed.
            head.copyRecord(dataIn().head());
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("TB_", TBType.BC.name());
            head.setValue("TBNo_", tbNo);
            head.setValue("Status_", 0);
            head.setValue("Final_", false);
            head.setValue("AppUser_", getUserCode());
            head.setValue("AppDate_", new Datetime());
            double amount = 0;
            MysqlQuery body = new MysqlQuery(this);
            body.add("select * from %s where 1=0", "TranB1B");
            body.open();
            // Each input row becomes one TranB1B line under the same number, and its OriAmount_ is
            // added to the head total.
            for (DataRow row : dataIn()) {
                body.append();
                body.copyRecord(row);
                body.setValue("CorpNo_", getCorpNo());
                body.setValue("TBNo_", tbNo);
                body.post();
                amount += row.getDouble("OriAmount_");
            }
            // The head is posted after the lines, so TOriAmount_ holds the full sum. For example,
            // lines of 100 and 50 give 150.
            head.setValue("TOriAmount_", amount);
            head.post();
            tx.commit();
        }
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /** 生效送货单 TBNo_：商品出库，回写订单的出货数量 */
    public boolean updateStatus1() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        try (Transaction tx = new Transaction(this)) {
            DataSet head = open(tbNo);
            // Only a draft (status 0) passes both checks. Confirmed (1) and voided (-1) notes stop
            // here, before any stock moves.
            DataValidateException.stopRun("不可以重复确认单据！", head.getInt("Status_") == 1);
            DataValidateException.stopRun("不可以确认已作废单据！", head.getInt("Status_") == -1);
            // Stock and order quantities move before the status is written, and all of it is
            // committed together at the end.
            move(head, -1);
            setStatus(tbNo, 1);
            tx.commit();
        }
        return true;
    }

    /** 作废送货单 tbNo；已生效的先退回库存与订单出货数量 */
    public boolean recycle() throws DataValidateException {
        // The number is read from the head field tbNo, whereas updateStatus1 reads TBNo_.
        String tbNo = dataIn().head().getString("tbNo");
        try (Transaction tx = new Transaction(this)) {
            DataSet head = open(tbNo);
            DataValidateException.stopRun("不可以重复作废单据！", head.getInt("Status_") == -1);
            // Only a final note has moved stock, so only then is the movement reversed with sign
            // 1. A draft is voided without touching stock.
            if (head.getBoolean("Final_"))
                move(head, 1);
            setStatus(tbNo, -1);
            tx.commit();
        }
        return true;
    }

    private DataSet open(String tbNo) throws DataValidateException {
        DataSet head = ParamQuery.open(this, "select * from TranB1H where CorpNo_=? and TBNo_=?", getCorpNo(), tbNo);
        // Stops with a validation error when no head matches the company and number, so callers
        // can read the head without checking eof.
        DataValidateException.stopRun(String.format("送货单 %s 不存在", tbNo), head.eof());
        return head;
    }

    private void setStatus(String tbNo, int status) {
        // Final_ is written as status == 1, so voiding clears it.
        ParamQuery.exec(this, "update TranB1H set Status_=?,Final_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and TBNo_=?",
                status, status == 1, getUserCode(), new Datetime().toString(), getCorpNo(), tbNo);
    }

    /** sign -1 出库，1 退回 */
    private void move(DataSet head, int sign) throws DataValidateException {
        UpdateManager um = new UpdateManager(this);
        // The book month comes from the note date, not from today, so postings land in the month
        // of TBDate_.
        um.setBookMonth(head.getFastDate("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook());
        for (DataRow row : ParamQuery.open(this, "select * from TranB1B where CorpNo_=? and TBNo_=?", getCorpNo(),
                head.getString("TBNo_"))) {
            // An empty line warehouse falls back to the head WHCode_.
            String cwCode = "".equals(row.getString("CWCode_")) ? head.getString("WHCode_") : row.getString("CWCode_");
            StockData data = um.add(new StockData());
            data.setDate(head.getFastDate("TBDate_"));
            data.setPartCode(row.getString("PartCode_"));
            data.setCwCode(cwCode);
            // With sign -1 and Num_ 5, the stock change is -5 and OutNum_ grows by 5, because
            // subtracting -5 adds 5. Sign 1 reverses both.
            data.setStock(sign * row.getDouble("Num_"));
            ParamQuery.exec(this, "update OrdB set OutNum_=OutNum_-? where CorpNo_=? and TBNo_=? and It_=?",
                    sign * row.getDouble("Num_"), getCorpNo(), row.getString("OrdNo_"), row.getInt("OrdIt_"));
        }
        // The loop only collects stock records, and the books are posted here in one call after
        // every line. The OrdB updates, by contrast, already ran line by line.
        um.execute();
    }
}
