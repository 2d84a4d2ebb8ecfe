/*
 * Caches one merged row per part. lookup reads PartStock, fills gaps from PartInfo and keeps the
 * result for the life of this instance, so later changes to either table are not seen.
 * getBalanceNum and getReqNum both work from that cached row.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import java.util.HashMap;
import java.util.Map;

import site.obvoro.common.core.ParamQuery;

/**
 * 商品的MRP数量（PartStock）：库存、在途、在制、订单、待领、安全库存与最高库存（PartStock 未记时取商品资料
 * PartInfo 的设定），及商品的采购包装（BoxPurchase_、BoxNum_）；
 * 结余 = 库存 + 在途 + 在制 - 订单 - 待领，需求 = 安全库存 - 结余（不小于0）
 */
public class GetMrpNum {
    private final IHandle handle;
    /**
     * Merged row per part code, filled on first lookup.
     */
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

    /** 商品的MRP数量；没有 PartStock 记录的商品各数量为 0 */
    public DataRow lookup(String partCode) {
        return items.computeIfAbsent(partCode, code -> {
            DataRow row = new DataRow();
            DataSet ds = ParamQuery.open(handle, "select * from PartStock where CorpNo_=? and Code_=?", handle.getCorpNo(), code);
            if (!ds.eof())
                row.copyValues(ds.current());
            DataSet info = ParamQuery.open(handle, "select MaxStock_,WarnNum_,BoxPurchase_,BoxNum_ from PartInfo "
                    + "where CorpNo_=? and Code_=?", handle.getCorpNo(), code);
            // A PartStock value of 0 is replaced by the PartInfo value, so WarnNum_ 0 in PartStock
            // and 20 in PartInfo gives 20; a non-zero PartStock value always wins.
            for (String field : new String[] { "MaxStock_", "WarnNum_", "BoxNum_" })
                if (row.getDouble(field) == 0)
                    row.setValue(field, info.getDouble(field));
            // BoxPurchase_ is always taken from PartInfo, whatever PartStock holds.
            row.setValue("BoxPurchase_", info.getBoolean("BoxPurchase_"));
            return row;
        });
    }

    /**
     * Example: Stock_ 10, PurNum_ 5 and MakeNum_ 0, less OrdNum_ 8 and PlanNum_ 2, gives 5.
     */
    public double getBalanceNum(String partCode) {
        DataRow row = lookup(partCode);
        return row.getDouble("Stock_") + row.getDouble("PurNum_") + row.getDouble("MakeNum_")
                - row.getDouble("OrdNum_") - row.getDouble("PlanNum_");
    }

    /**
     * With WarnNum_ 12 and a balance of 5 this gives 7; a balance of 12 or more gives 0.
     */
    public double getReqNum(String partCode) {
        return Math.max(0, lookup(partCode).getDouble("WarnNum_") - getBalanceNum(partCode));
    }
}
