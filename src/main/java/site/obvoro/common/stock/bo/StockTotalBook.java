package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 商品库存总帐（StockTotal，按帐套、月份、料号）：库存、出库数量、出库金额随库存变动增减；
 * setUpdateLastDate 时记下最近异动日期。料号库存（PartStock）：MRP 数量异动增减待领料量与待出货量
 */
public class StockTotalBook implements UpdateManager.IBook {
    private boolean updateLastDate;

    public StockTotalBook setUpdateLastDate(boolean updateLastDate) {
        this.updateLastDate = updateLastDate;
        return this;
    }

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        if (data instanceof StockData) {
            StockData item = (StockData) data;
            ParamQuery.exec(handle, "insert into StockTotal (CorpNo_,YM_,PartCode_,Stock_,OutNum_,OutAmount_,LastDate_) "
                    + "values (?,?,?,?,?,?,?) on duplicate key update Stock_=Stock_+values(Stock_),"
                    + "OutNum_=OutNum_+values(OutNum_),OutAmount_=OutAmount_+values(OutAmount_),"
                    + "LastDate_=if(?,values(LastDate_),LastDate_)",
                    handle.getCorpNo(), bookMonth, item.getPartCode(), item.getStock(), item.getOutNum(),
                    item.getOutAmount(), updateLastDate && item.getDate() != null ? item.getDate().getDate() : null,
                    updateLastDate);
        } else if (data instanceof MrpNumStockData) {
            MrpNumStockData item = (MrpNumStockData) data;
            ParamQuery.exec(handle, "insert into PartStock (CorpNo_,Code_,PlanNum_,OrdNum_) values (?,?,?,?) "
                    + "on duplicate key update PlanNum_=PlanNum_+values(PlanNum_),OrdNum_=OrdNum_+values(OrdNum_)",
                    handle.getCorpNo(), item.getPartCode(), item.getPlanNum(), item.getOrdNum());
        }
    }
}
