package site.obvoro.common.stock.bo;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 库存总帐：库存变动增减料号库存（PartStock：当前库存）与商品库存月帐（StockTotal，按帐套、月份、料号：库存、
 * 出库数量、出库金额）；setUpdateLastDate 时记下最近异动日期（入库时并记最近入库日），setUpdateCostUP 时入库
 * 更新成本单价。MRP 数量异动增减料号的在制待入（MakeNum_）、待领料（PlanNum_）与待出货量（OrdNum_）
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
            String ym = item.getDate() != null ? item.getDate().getYearMonth() : manager.getBookMonth();
            ParamQuery.exec(manager, "insert into PartStock (CorpNo_,Code_,Stock_) values (?,?,?) "
                    + "on duplicate key update Stock_=Stock_+values(Stock_)", corpNo, item.getPartCode(), item.getStock());
            ParamQuery.exec(manager, "insert into StockTotal (CorpNo_,YM_,PartCode_,Stock_,OutNum_,OutAmount_,LastDate_) "
                    + "values (?,?,?,?,?,?,?) on duplicate key update Stock_=Stock_+values(Stock_),"
                    + "OutNum_=OutNum_+values(OutNum_),OutAmount_=OutAmount_+values(OutAmount_),"
                    + "LastDate_=if(?,values(LastDate_),LastDate_)",
                    corpNo, ym, item.getPartCode(), item.getStock(), item.getOutNum(), item.getOutAmount(),
                    updateLastDate && item.getDate() != null ? item.getDate().getDate() : null, updateLastDate);
            if (updateLastDate && item.getInNum() > 0 && item.getDate() != null)
                ParamQuery.exec(manager, "update PartStock set LastInDate_=? where CorpNo_=? and Code_=?",
                        item.getDate().getDate(), corpNo, item.getPartCode());
            if (updateCostUP && item.getInNum() > 0)
                ParamQuery.exec(manager, "update PartInfo set CostUP_=? where CorpNo_=? and Code_=?",
                        item.getInAmount() / item.getInNum(), corpNo, item.getPartCode());
        } else if (data instanceof MrpNumStockData) {
            MrpNumStockData item = (MrpNumStockData) data;
            ParamQuery.exec(manager, "insert into PartStock (CorpNo_,Code_,MakeNum_,PlanNum_,OrdNum_) values (?,?,?,?,?) "
                    + "on duplicate key update MakeNum_=MakeNum_+values(MakeNum_),PlanNum_=PlanNum_+values(PlanNum_),"
                    + "OrdNum_=OrdNum_+values(OrdNum_)",
                    corpNo, item.getPartCode(), item.getMakeNum(), item.getPlanNum(), item.getOrdNum());
        }
    }
}
