package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 库存异动记录表（StockNumLog）：单据生效（1）或撤销（0）时商品在仓别的数量变动
 */
public class StockNumLogAppend {

    public void append(IHandle handle, String tbNo, FastDate tbDate, String partCode, String cwCode, double num,
            int status) {
        ParamQuery.exec(handle, "insert into StockNumLog (CorpNo_,TBNo_,TBDate_,PartCode_,CWCode_,Num_,Status_,AppUser_,AppDate_) "
                + "values (?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), tbNo, tbDate.getDate(), partCode, cwCode, num, status,
                handle.getUserCode(), new Datetime().toString());
    }
}
