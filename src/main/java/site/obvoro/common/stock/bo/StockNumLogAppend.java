/*
 * Appends one StockNumLog row per call and never updates existing rows, so the table grows as a
 * log of every movement recorded through it.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 库存异动流水（StockNumLog），供 MRP 计算：单号、日期、料号、仓别、数量、状态（1 生效，0 撤销）、操作人员
 */
public class StockNumLogAppend {

    public void append(IHandle handle, String tbNo, FastDate tbDate, String partCode, String cwCode, double num,
            int status) {
        // Company, user and AppDate_ come from the handle and the clock, not from the caller, and
        // tbDate is stored as its string form.
        ParamQuery.exec(handle, "insert into StockNumLog (CorpNo_,TBNo_,TBDate_,PartCode_,CWCode_,Num_,Status_,"
                + "AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), tbNo, tbDate.toString(),
                partCode, cwCode, num, status, handle.getUserCode(), new Datetime().toString());
    }
}
