package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import java.util.HashMap;
import java.util.Map;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.pdm.bo.PartNotFindException;

/**
 * MRP 可用数：商品的库存（StockTotal 最近月份）、安全与最高库存、采购包装，
 * 可用数 = 库存 + 未到货采购（生效采购单未入库数量）- 安全库存
 */
public class GetMrpNum {
    private final IHandle handle;
    private final Map<String, DataRow> items = new HashMap<>();

    public GetMrpNum(IHandle handle) {
        this.handle = handle;
    }

    public void prepare(String partCode) {
        try {
            lookup(partCode);
        } catch (PartNotFindException e) {
            // 不存在的商品在查询时再报
        }
    }

    public DataRow lookup(String partCode) throws PartNotFindException {
        DataRow row = items.get(partCode);
        if (row != null)
            return row;
        DataSet ds = ParamQuery.open(handle, "select Code_,MaxStock_,WarnNum_,BoxPurchase_,BoxNum_ from PartInfo "
                + "where CorpNo_=? and Code_=?", handle.getCorpNo(), partCode);
        if (ds.eof())
            throw new PartNotFindException(partCode);
        row = new DataRow();
        row.copyValues(ds.current());
        row.setValue("Stock_", GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode));
        DataSet pur = ParamQuery.open(handle, "select ifnull(sum(b.Num_-b.InNum_),0) as PurNum_ from PurB b inner join PurH h "
                + "on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where h.CorpNo_=? and h.Status_=1 and b.PartCode_=? and b.Finish_=0",
                handle.getCorpNo(), partCode);
        row.setValue("PurNum_", pur.getDouble("PurNum_"));
        items.put(partCode, row);
        return row;
    }

    public double getBalanceNum(String partCode) throws PartNotFindException {
        DataRow row = lookup(partCode);
        return row.getDouble("Stock_") + row.getDouble("PurNum_") - row.getDouble("WarnNum_");
    }
}
