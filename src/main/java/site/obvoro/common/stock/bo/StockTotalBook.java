package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 库存总帐（PartStock）：记入料号的待领料量与待出货量
 */
public class StockTotalBook implements UpdateManager.Book {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        if (!(data instanceof MrpNumStockData))
            return;
        MrpNumStockData item = (MrpNumStockData) data;
        ParamQuery.exec(handle, "insert into PartStock (CorpNo_,Code_,PlanNum_,OrdNum_) values (?,?,?,?) "
                + "on duplicate key update PlanNum_=PlanNum_+values(PlanNum_),OrdNum_=OrdNum_+values(OrdNum_)",
                handle.getCorpNo(), item.getPartCode(), item.getPlanNum(), item.getOrdNum());
    }
}
