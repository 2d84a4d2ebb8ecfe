/*
 * Keeps the lotno rows of finished-goods receipts. save registers a lot with nothing issued and
 * Status_ 1. isCheckOutNum stops a return when any in-force lot of the receipt and part has an
 * issued quantity. updateNum_Status takes quantity back and sets the status, and delete clears the
 * receipt's rows. save and updateNum_Status use this object's own session and company, and the
 * others use the handle passed in, so the component must hold a session before those two are
 * called.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 完工入库单的批号（lotno）：商品启用批号管理（PartInfo.UseLotNo_）时，入库单生效登记批号，撤销与作废时退回
 */
@Component
@Scope("prototype")
public class LotNo_AD extends Handle {

    public boolean isUseLotNo(IHandle handle, String partCode) {
        DataSet ds = ParamQuery.open(handle, "select UseLotNo_ from PartInfo where CorpNo_=? and Code_=?",
                handle.getCorpNo(), partCode);
        return ds.getBoolean("UseLotNo_");
    }

    /** 此单据入库的批号已有出库时，不允许退回 */
    public void isCheckOutNum(IHandle handle, String partCode, String tbNo) throws DataValidateException {
        DataSet ds = ParamQuery.open(handle, "select LotNo_,OutNum_ from lotno where CorpNo_=? and TBNo_=? and PartCode_=? "
                + "and OutNum_>0 and Status_=1", handle.getCorpNo(), tbNo, partCode);
        // Any in-force row with an issued quantity blocks the return; only the first such row is
        // named in the message.
        if (!ds.eof())
            throw new DataValidateException(String.format("批号 %s 已出库 %s，不允许撤销！", ds.getString("LotNo_"),
                    ds.getString("OutNum_")));
    }

    /** 登记入库批号 */
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String remark, FastDate inDate) {
        ParamQuery.exec(this, "insert into lotno (CorpNo_,TBNo_,LotNo_,TBDate_,PartCode_,Num_,OutNum_,CWCode_,Remark_,InDate_,Status_) "
                + "values (?,?,?,?,?,?,0,?,?,?,1)", getCorpNo(), tbNo, lotNo, tbDate.getDate(), partCode, num, cwCode,
                remark, inDate.getDate());
    }

    /** 退回批号的入库数量；status 为 -1 时标记该批号已撤销 */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status) {
        // Example: Num_ 10 with num 10 and status -1 leaves Num_ 0 and Status_ -1; a partial
        // return of 4 with status 1 leaves 6 in force.
        ParamQuery.exec(this, "update lotno set Num_=Num_-?,Status_=? where CorpNo_=? and TBNo_=? and LotNo_=? and PartCode_=?",
                num, status, getCorpNo(), tbNo, lotNo, partCode);
    }

    /** 删除此单据的批号记录 */
    public void delete(IHandle handle, String tbNo) {
        // Removes the rows of every part and status of the receipt.
        ParamQuery.exec(handle, "delete from lotno where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
    }
}
