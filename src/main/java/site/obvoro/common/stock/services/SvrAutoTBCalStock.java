/*
 * For each distinct part and warehouse pair on the document's TranC2B lines, the StockNum rows are
 * rewritten in YM_ order. Each month keeps its own change, but its opening is reset to the
 * previous month's recomputed closing. Later months therefore absorb any correction made to an
 * earlier month.
 */
package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 单据库存回算：单据（TBNo_）所涉商品与仓别的各月库存，自最早月份起依次以上月结存为本月期初，并按本月异动重算结存
 */
@Component
public class SvrAutoTBCalStock implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        DataSet items = ParamQuery.open(handle, "select distinct PartCode_,CWCode_ from TranC2B where CorpNo_=? and TBNo_=?",
                handle.getCorpNo(), headIn.getString("TBNo_"));
        for (DataRow item : items) {
            DataSet months = ParamQuery.open(handle, "select UID_,InitStock_,Stock_ from StockNum where CorpNo_=? "
                    + "and PartCode_=? and CWCode_=? order by YM_", handle.getCorpNo(), item.getString("PartCode_"),
                    item.getString("CWCode_"));
            // This stays null until the first month is read, so the earliest month keeps its
            // stored opening and only later months are chained.
            Double last = null;
            for (DataRow month : months) {
                // Example: month 1 has opening 10 and closing 15, giving a change of 5 and a
                // closing of 15. Month 2 stores opening 20 and closing 18, a change of -2, so it
                // is rewritten to opening 15 and closing 13.
                double change = month.getDouble("Stock_") - month.getDouble("InitStock_");
                double init = last == null ? month.getDouble("InitStock_") : last;
                last = init + change;
                ParamQuery.exec(handle, "update StockNum set InitStock_=?,Stock_=? where UID_=?", init, last,
                        month.getInt("UID_"));
            }
        }
        return new DataSet().setState(1);
    }
}
