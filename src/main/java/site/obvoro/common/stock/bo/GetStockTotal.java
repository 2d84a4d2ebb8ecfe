/*
 * Returns a part's total stock from PartStock, or else from the newest StockTotal month, and
 * returns 0 when neither table has a row.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 取商品的当前总库存：料号库存（PartStock）；没有此料号时取库存总帐（StockTotal）最近月份的库存
 */
public class GetStockTotal {

    /**
     * Both queries use the corpNo given by the caller; handle.getCorpNo() is not consulted.
     */
    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        DataSet ds = ParamQuery.open(handle, "select Stock_ from PartStock where CorpNo_=? and Code_=?", corpNo, partCode);
        if (!ds.eof())
            return ds.getDouble("Stock_");
        ds = ParamQuery.open(handle, "select Stock_ from StockTotal where CorpNo_=? and PartCode_=? "
                + "order by YM_ desc limit 1", corpNo, partCode);
        return ds.eof() ? 0 : ds.getDouble("Stock_");
    }
}
