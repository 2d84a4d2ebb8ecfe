/*
 * Records the lot detail rows of pick-return documents (TB_ 'AM') in t_lotno_detail. save replaces
 * matching rows and writes a new draft row with Status_ 0. checkLotNo compares the recorded total
 * for a part with the document quantity. updateNum_Status sets the status of all rows of the
 * document and part at once, and delete clears every row of the document. save and
 * updateNum_Status run on this object's own session; the other methods use the handle they are
 * given.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.stock.lotNo.ILotNoImpl;

/**
 * 领料退回单的批号明细（t_lotno_detail，单别 AM）：商品启用批号管理（PartInfo.UseLotNo_）时，生效按来源入库单
 * 逐笔记录退回数量
 */
@Component
@Scope("prototype")
public class LotNo_AM extends Handle implements ILotNoImpl {

    public boolean isUseLotNo(IHandle handle, String partCode) {
        DataSet ds = ParamQuery.open(handle, "select UseLotNo_ from PartInfo where CorpNo_=? and Code_=?",
                handle.getCorpNo(), partCode);
        // A part with no PartInfo row counts as not lot-managed.
        return !ds.eof() && ds.getBoolean("UseLotNo_");
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo) {
        // 撤销时标为 -1 的批号明细，及草稿所记（按领料单退料、退料扫描）同一批号、来源单的明细，由这次记录取代
        ParamQuery.exec(this, "delete from t_lotno_detail where CorpNo_=? and TBNo_=? and PartCode_=? and (Status_=-1 "
                + "or Status_=0 and LotNo_=? and SrcNo_=?)", getCorpNo(), tbNo, partCode, lotNo, srcNo);
        ParamQuery.exec(this, "insert into t_lotno_detail (CorpNo_,TB_,TBNo_,LotNo_,TBDate_,PartCode_,Num_,CWCode_,"
                + "SrcNo_,Status_,AppUser_,AppDate_) values (?,'AM',?,?,?,?,?,?,?,0,?,?)", getCorpNo(), tbNo, lotNo,
                tbDate.getDate(), partCode, num, cwCode, srcNo, getUserCode(), new Datetime().toString());
    }

    /** 批号明细的数量合计等于单据该商品的数量时为真 */
    public boolean checkLotNo(IHandle handle, String tbNo, String partCode, double num) {
        DataSet ds = ParamQuery.open(handle, "select sum(Num_) as Num_ from t_lotno_detail where CorpNo_=? and TBNo_=? "
                + "and PartCode_=?", handle.getCorpNo(), tbNo, partCode);
        // The tolerance absorbs rounding: recorded rows of 2 and 1 match 3, while 2.9 against 3 is
        // false; a surplus such as 3.5 also fails.
        return Math.abs(ds.getDouble("Num_") - num) < 0.00001;
    }

    public void updateNum_Status(String tbNo, String partCode, int status) {
        // Changes only Status_; the quantities stay as recorded.
        ParamQuery.exec(this, "update t_lotno_detail set Status_=? where CorpNo_=? and TBNo_=? and PartCode_=?", status,
                getCorpNo(), tbNo, partCode);
    }

    public void delete(IHandle handle, String tbNo) {
        ParamQuery.exec(handle, "delete from t_lotno_detail where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
    }
}
