package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 商品的总库存（PartStock.Stock_）
 */
public class GetStockTotal {

    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        DataSet ds = ParamQuery.open(handle, "select Stock_ from PartStock where CorpNo_=? and Code_=?", corpNo, partCode);
        return ds.eof() ? 0 : ds.getDouble("Stock_");
    }
}
