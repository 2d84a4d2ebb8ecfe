package site.obvoro.common.stock.bo;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 库存总帐（PartStock）：商品的库存、在制待入与计划用量；可同时更新最近入库日与成本单价
 */
public class StockTotalBook implements IBook {
    private boolean updateLastDate;
    private boolean updateCostUP;

    public StockTotalBook setUpdateLastDate(boolean updateLastDate) {
        this.updateLastDate = updateLastDate;
        return this;
    }

    public StockTotalBook setUpdateCostUP(boolean updateCostUP) {
        this.updateCostUP = updateCostUP;
        return this;
    }

    @Override
    public void update(UpdateManager manager, Object data) {
        String corpNo = manager.getCorpNo();
        if (data instanceof StockData) {
            StockData item = (StockData) data;
            ParamQuery.exec(manager, "insert into PartStock (CorpNo_,Code_,Stock_) values (?,?,?) "
                    + "on duplicate key update Stock_=Stock_+values(Stock_)", corpNo, item.getPartCode(), item.getStock());
            if (updateLastDate && item.getInNum() > 0)
                ParamQuery.exec(manager, "update PartStock set LastInDate_=? where CorpNo_=? and Code_=?",
                        item.getDate().getDate(), corpNo, item.getPartCode());
            if (updateCostUP && item.getInNum() > 0)
                ParamQuery.exec(manager, "update PartInfo set CostUP_=? where CorpNo_=? and Code_=?",
                        item.getInAmount() / item.getInNum(), corpNo, item.getPartCode());
        } else if (data instanceof MrpNumStockData) {
            MrpNumStockData item = (MrpNumStockData) data;
            ParamQuery.exec(manager, "insert into PartStock (CorpNo_,Code_,MakeNum_,PlanNum_) values (?,?,?,?) "
                    + "on duplicate key update MakeNum_=MakeNum_+values(MakeNum_),PlanNum_=PlanNum_+values(PlanNum_)",
                    corpNo, item.getPartCode(), item.getMakeNum(), item.getPlanNum());
        }
    }
}
