package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 商品库存总帐（StockTotal，按帐套、月份、料号）：库存、出库数量、出库金额随库存变动增减；
 * setUpdateLastDate 时记下最近异动日期
 */
public class StockTotalBook implements UpdateManager.IBook {
    private boolean updateLastDate;

    public StockTotalBook setUpdateLastDate(boolean updateLastDate) {
        this.updateLastDate = updateLastDate;
        return this;
    }

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        if (data instanceof MrpNumStockData) {
            updateMrpNum(handle, (MrpNumStockData) data);
            return;
        }
        if (!(data instanceof StockData))
            return;
        StockData item = (StockData) data;
        ParamQuery.exec(handle, "insert into StockTotal (CorpNo_,YM_,PartCode_,Stock_,OutNum_,OutAmount_,LastDate_) "
                + "values (?,?,?,?,?,?,?) on duplicate key update Stock_=Stock_+values(Stock_),"
                + "OutNum_=OutNum_+values(OutNum_),OutAmount_=OutAmount_+values(OutAmount_),"
                + "LastDate_=if(?,values(LastDate_),LastDate_)",
                handle.getCorpNo(), bookMonth, item.getPartCode(), item.getStock(), item.getOutNum(),
                item.getOutAmount(), updateLastDate && item.getDate() != null ? item.getDate().getDate() : null,
                updateLastDate);
    }

    /** MRP数量（PartStock）：订单、在制、在途、待领的变动 */
    private void updateMrpNum(IHandle handle, MrpNumStockData item) {
        ParamQuery.exec(handle, "insert into PartStock (CorpNo_,Code_,OrdNum_,MakeNum_,PurNum_,PlanNum_) values (?,?,?,?,?,?) "
                + "on duplicate key update OrdNum_=OrdNum_+values(OrdNum_),MakeNum_=MakeNum_+values(MakeNum_),"
                + "PurNum_=PurNum_+values(PurNum_),PlanNum_=PlanNum_+values(PlanNum_)", handle.getCorpNo(), item.getPartCode(),
                item.getOrdNum(), item.getMakeNum(), item.getPurNum(), item.getPlanNum());
    }
}
