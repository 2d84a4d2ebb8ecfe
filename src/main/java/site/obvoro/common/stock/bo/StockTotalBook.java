/*
 * Posts stock movements into running totals by turning each incoming data object into MySQL
 * upserts. StockData adjusts PartStock quantities and the monthly StockTotal row, while
 * MrpNumStockData adjusts the MRP columns of PartStock. Every figure is added to the stored value
 * and a row is created on first use, so undoing a posting takes the same figures negated. The two
 * flags are set through the chained setters before update is called, and they then shape every
 * later call.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 库存总帐。库存变动：料号库存（PartStock）增减 Stock_、AvaiStock_，setUpdateLastDate 时记下最近异动时间（入库时并记
 * 最近入库日 LastInDate_），setUpdateCostUP 时入库更新成本单价；商品库存月帐（StockTotal，按帐套、月份、料号）增减库存、
 * 出库数量与出库金额，setUpdateLastDate 时记下最近异动日期。MRP 用量变动：料号库存（PartStock）增减已领数量 PickNum_、
 * 在制待入 MakeNum_、待领料量 PlanNum_、待出货量 OrdNum_ 与采购在途 PurNum_
 */
public class StockTotalBook implements IBook {
    /**
     * Off by default; when on, last-change timestamps and dates are written as well.
     */
    private boolean updateLastDate;
    /**
     * Off by default; when on, each inbound StockData overwrites PartInfo.CostUP_ with its average
     * unit cost.
     */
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
        // At most one branch runs per call, and data of any other class leaves the database
        // untouched.
        if (data instanceof StockData) {
            StockData item = (StockData) data;
            double stock = item.getStock();
            String ym = StockDetailBook.month(manager, item.getDate());
            // The stock delta is bound four times, twice as the new row's Stock_ and AvaiStock_
            // and twice as increments. For example, a stored Stock_ of 10 with stock -3 gives 7,
            // and with no row yet both columns start at -3.
            ParamQuery.exec(manager, "insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_,AppDate_) values (?,?,?,?,now()) "
                    + "on duplicate key update Stock_=Stock_+?,AvaiStock_=AvaiStock_+?", corpNo, item.getPartCode(),
                    stock, stock, stock, stock);
            // Skipped for a zero delta, so a posting that moves no quantity does not touch
            // LastUpdate_; the value is the clock time, not the document date.
            if (updateLastDate && stock != 0)
                ParamQuery.exec(manager, "update PartStock set LastUpdate_=? where CorpNo_=? and Code_=?",
                        new Datetime().toString(), corpNo, item.getPartCode());
            // Keyed by company, month and part. The last bound flag makes if() keep the stored
            // LastDate_ when updateLastDate is off, while stock, out quantity and out amount
            // always accumulate.
            ParamQuery.exec(manager, "insert into StockTotal (CorpNo_,YM_,PartCode_,Stock_,OutNum_,OutAmount_,LastDate_) "
                    + "values (?,?,?,?,?,?,?) on duplicate key update Stock_=Stock_+values(Stock_),"
                    + "OutNum_=OutNum_+values(OutNum_),OutAmount_=OutAmount_+values(OutAmount_),"
                    + "LastDate_=if(?,values(LastDate_),LastDate_)",
                    corpNo, ym, item.getPartCode(), stock, item.getOutNum(), item.getOutAmount(),
                    updateLastDate && item.getDate() != null ? item.getDate().getDate() : null, updateLastDate);
            // Only inbound quantities record LastInDate_, and it takes the document date, unlike
            // LastUpdate_ above.
            if (updateLastDate && item.getInNum() > 0 && item.getDate() != null)
                ParamQuery.exec(manager, "update PartStock set LastInDate_=? where CorpNo_=? and Code_=?",
                        item.getDate().getDate(), corpNo, item.getPartCode());
            // The InNum_ > 0 test guards the division. For example, InAmount 500 over InNum 20
            // stores 25, which replaces the previous cost rather than averaging with it.
            if (updateCostUP && item.getInNum() > 0)
                ParamQuery.exec(manager, "update PartInfo set CostUP_=? where CorpNo_=? and Code_=?",
                        item.getInAmount() / item.getInNum(), corpNo, item.getPartCode());
        } else if (data instanceof MrpNumStockData) {
            MrpNumStockData item = (MrpNumStockData) data;
            // Each of the five MRP quantities is added to its stored value, and a new row starts
            // with the given figures.
            ParamQuery.exec(manager, "insert into PartStock (CorpNo_,Code_,PickNum_,MakeNum_,PlanNum_,OrdNum_,PurNum_,AppDate_) "
                    + "values (?,?,?,?,?,?,?,now()) on duplicate key update PickNum_=PickNum_+values(PickNum_),"
                    + "MakeNum_=MakeNum_+values(MakeNum_),PlanNum_=PlanNum_+values(PlanNum_),"
                    + "OrdNum_=OrdNum_+values(OrdNum_),PurNum_=PurNum_+values(PurNum_)", corpNo, item.getPartCode(),
                    item.getPickNum(), item.getMakeNum(), item.getPlanNum(), item.getOrdNum(), item.getPurNum());
        }
    }
}
