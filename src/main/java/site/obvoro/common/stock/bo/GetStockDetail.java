/*
 * Reads a part's stock in one warehouse from its newest-month StockNum row, returning 0 when no
 * row exists.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 商品在某仓别的当前库存（StockNum 最近月份的 Stock_）
 */
public class GetStockDetail {

    public static double getStockNum(IHandle handle, String partCode, String cwCode) {
        DataSet ds = ParamQuery.open(handle, "select Stock_ from StockNum where CorpNo_=? and PartCode_=? and CWCode_=? "
                + "order by YM_ desc limit 1", handle.getCorpNo(), partCode, cwCode);
        // Only the newest YM_ row counts, so a later month with no row does not reset the figure.
        return ds.eof() ? 0 : ds.getDouble("Stock_");
    }
}
