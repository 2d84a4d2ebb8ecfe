package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import java.util.HashMap;
import java.util.Map;

import site.obvoro.common.core.ParamQuery;

/**
 * 商品的MRP数量（PartStock）：库存、在途、在制、订单、待领、安全库存；
 * 结余 = 库存 + 在途 + 在制 - 订单 - 待领，需求 = 安全库存 - 结余（不小于0）
 */
public class GetMrpNum {
    private final IHandle handle;
    private final Map<String, DataRow> items = new HashMap<>();

    public GetMrpNum(IHandle handle) {
        this.handle = handle;
    }

    /** Figures are read from the table each time; there is no buffer to read. */
    public void setReadBuff(boolean readBuff) {
    }

    public void prepare(String partCode) {
        lookup(partCode);
    }

    public DataRow lookup(String partCode) {
        return items.computeIfAbsent(partCode, code -> {
            var ds = ParamQuery.open(handle, "select * from PartStock where CorpNo_=? and Code_=?", handle.getCorpNo(), code);
            return ds.eof() ? new DataRow() : ds.current();
        });
    }

    public double getBalanceNum(String partCode) {
        DataRow row = lookup(partCode);
        return row.getDouble("Stock_") + row.getDouble("PurNum_") + row.getDouble("MakeNum_")
                - row.getDouble("OrdNum_") - row.getDouble("PlanNum_");
    }

    public double getReqNum(String partCode) {
        return Math.max(0, lookup(partCode).getDouble("WarnNum_") - getBalanceNum(partCode));
    }
}
