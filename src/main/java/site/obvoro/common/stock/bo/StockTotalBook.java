package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 商品库存帐。库存变动：料号库存（PartStock）增减 Stock_、AvaiStock_，setUpdateLastDate 时记下最近异动时间；
 * 库存总帐（StockTotal，按帐套、月份、料号）增减库存、出库数量与出库金额，setUpdateLastDate 时记下最近异动日期。
 * MRP 用量变动：料号库存（PartStock）增减已领数量 PickNum_、待领料量 PlanNum_ 与待出货量 OrdNum_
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
            double stock = item.getStock();
            ParamQuery.exec(handle, "insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_,AppDate_) values (?,?,?,?,now()) "
                    + "on duplicate key update Stock_=Stock_+?,AvaiStock_=AvaiStock_+?", handle.getCorpNo(),
                    item.getPartCode(), stock, stock, stock, stock);
            if (updateLastDate && stock != 0)
                ParamQuery.exec(handle, "update PartStock set LastUpdate_=? where CorpNo_=? and Code_=?",
                        new Datetime().toString(), handle.getCorpNo(), item.getPartCode());
            String ym = bookMonth != null ? bookMonth
                    : (item.getDate() != null ? item.getDate() : new Datetime()).getYearMonth();
            ParamQuery.exec(handle, "insert into StockTotal (CorpNo_,YM_,PartCode_,Stock_,OutNum_,OutAmount_,LastDate_) "
                    + "values (?,?,?,?,?,?,?) on duplicate key update Stock_=Stock_+values(Stock_),"
                    + "OutNum_=OutNum_+values(OutNum_),OutAmount_=OutAmount_+values(OutAmount_),"
                    + "LastDate_=if(?,values(LastDate_),LastDate_)",
                    handle.getCorpNo(), ym, item.getPartCode(), stock, item.getOutNum(), item.getOutAmount(),
                    updateLastDate && item.getDate() != null ? item.getDate().getDate() : null, updateLastDate);
        } else if (data instanceof MrpNumStockData) {
            MrpNumStockData item = (MrpNumStockData) data;
            ParamQuery.exec(handle, "insert into PartStock (CorpNo_,Code_,PickNum_,PlanNum_,OrdNum_,AppDate_) "
                    + "values (?,?,?,?,?,now()) on duplicate key update PickNum_=PickNum_+values(PickNum_),"
                    + "PlanNum_=PlanNum_+values(PlanNum_),OrdNum_=OrdNum_+values(OrdNum_)", handle.getCorpNo(),
                    item.getPartCode(), item.getPickNum(), item.getPlanNum(), item.getOrdNum());
        }
    }
}
