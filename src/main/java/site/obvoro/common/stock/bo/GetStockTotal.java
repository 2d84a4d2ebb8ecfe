package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 料号的库存总数（PartStock）
 */
public class GetStockTotal {

    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        return ParamQuery.open(handle, "select Stock_ from PartStock where CorpNo_=? and Code_=?", corpNo, partCode)
                .getDouble("Stock_");
    }
}
