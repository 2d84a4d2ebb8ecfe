package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.UpdateBook;

/**
 * 商品总库存帐（PartStock）：库存异动增减 Stock_，备料欠数异动增减 PickNum_、PlanNum_
 */
public class StockTotalBook implements UpdateBook {
    private boolean updateLastDate;

    public StockTotalBook setUpdateLastDate(boolean updateLastDate) {
        this.updateLastDate = updateLastDate;
        return this;
    }

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        String partCode;
        double stock = 0, pickNum = 0, planNum = 0;
        if (data instanceof StockData) {
            partCode = ((StockData) data).getPartCode();
            stock = ((StockData) data).getStock();
        } else if (data instanceof MrpNumStockData) {
            partCode = ((MrpNumStockData) data).getPartCode();
            pickNum = ((MrpNumStockData) data).getPickNum();
            planNum = ((MrpNumStockData) data).getPlanNum();
        } else
            return;
        ParamQuery.exec(handle, "insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_,PickNum_,PlanNum_,AppDate_) "
                + "values (?,?,?,?,?,?,now()) on duplicate key update Stock_=Stock_+?,AvaiStock_=AvaiStock_+?,"
                + "PickNum_=PickNum_+?,PlanNum_=PlanNum_+?", handle.getCorpNo(), partCode, stock, stock, pickNum,
                planNum, stock, stock, pickNum, planNum);
        if (updateLastDate && stock != 0)
            ParamQuery.exec(handle, "update PartStock set LastUpdate_=? where CorpNo_=? and Code_=?",
                    new Datetime().toString(), handle.getCorpNo(), partCode);
    }
}
