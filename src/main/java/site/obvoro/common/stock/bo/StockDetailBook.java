/*
 * An IBook updated through UpdateManager with either StockData or MrpNumStockData; other objects
 * are ignored. month picks the month, and openMonth makes sure the row exists before any update
 * adds to it, because the updates only change rows that already exist. A StockData change lands in
 * its own month and is then added to the opening and closing stock of every later existing row of
 * the same part and warehouse. The warehouse check runs only for StockData.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 商品仓别月帐（StockNum，按帐套、月份、料号、仓别）：库存变动增减该月的库存、入库数量与金额、出库数量与金额，
 * 并顺延至其后各月的期初与期末（本月的帐没有时一并建立）；MRP 用量变动增减该月的已领数量与计划数量。异动记入其日期的
 * 月份（未给日期时为帐本月份，再无时为本月），该月没有帐时建立，期初承接之前最近一个月的期末。启用仓库权限检查时，
 * 仓别须登记于仓别资料（StockCWList 且未停用，或 PartStockCW）
 */
public class StockDetailBook implements IBook {
    /**
     * Defaults to false, so no check runs until it is set to true.
     */
    private boolean enableCWAccessCheck;

    /** 启用时，仓别须登记于仓别资料 */
    public StockDetailBook setEnableCWAccessCheck(boolean enableCWAccessCheck) {
        this.enableCWAccessCheck = enableCWAccessCheck;
        return this;
    }

    @Override
    public void update(UpdateManager manager, Object data) throws DataValidateException {
        String corpNo = manager.getCorpNo();
        if (data instanceof StockData) {
            StockData item = (StockData) data;
            // The check runs before any row is created, so a rejected warehouse leaves StockNum
            // untouched here.
            check(manager, item.getCwCode());
            String ym = month(manager, item.getDate());
            // Opening the current month as well gives the carry-forward a row to reach. A movement
            // dated in an earlier month creates the current row from the nearest earlier closing,
            // and that row then receives the change; when ym is the current month, the second call
            // returns at once.
            for (String month : new String[] { ym, new Datetime().getYearMonth() })
                openMonth(manager, month, item.getPartCode(), item.getCwCode());
            ParamQuery.exec(manager, "update StockNum set InNum_=InNum_+?,InAmount_=InAmount_+?,OutNum_=OutNum_+?,"
                    + "OutAmount_=OutAmount_+?,Stock_=Stock_+? where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?",
                    item.getInNum(), item.getInAmount(), item.getOutNum(), item.getOutAmount(), item.getStock(), corpNo,
                    ym, item.getPartCode(), item.getCwCode());
            // Example: +5 in month M, with a later row M+1 holding InitStock_ 20 and Stock_ 25,
            // gives 25 and 30; rows further on shift the same way, and months with no row between
            // them are not filled.
            ParamQuery.exec(manager, "update StockNum set InitStock_=InitStock_+?,Stock_=Stock_+? "
                    + "where CorpNo_=? and YM_>? and PartCode_=? and CWCode_=?", item.getStock(), item.getStock(), corpNo,
                    ym, item.getPartCode(), item.getCwCode());
        } else if (data instanceof MrpNumStockData) {
            MrpNumStockData item = (MrpNumStockData) data;
            String ym = month(manager, item.getDate());
            // MRP quantities stay in their own month; no later month is opened or changed.
            openMonth(manager, ym, item.getPartCode(), item.getCwCode());
            ParamQuery.exec(manager, "update StockNum set PickNum_=PickNum_+?,PlanNum_=PlanNum_+? "
                    + "where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?", item.getPickNum(), item.getPlanNum(),
                    corpNo, ym, item.getPartCode(), item.getCwCode());
        }
    }

    /** 异动所记的月份：异动日期的月份，未给日期时为帐本月份，再无时为本月 */
    static String month(UpdateManager manager, Datetime date) {
        // A given date wins, even when a book month is set.
        if (date != null)
            return date.getYearMonth();
        if (manager.getBookMonth() != null)
            return manager.getBookMonth();
        return new Datetime().getYearMonth();
    }

    /** 建立该月的帐（若无），期初取之前最近一个月的期末 */
    static void openMonth(UpdateManager manager, String ym, String partCode, String cwCode) {
        String corpNo = manager.getCorpNo();
        DataSet ds = ParamQuery.open(manager, "select YM_ from StockNum where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?",
                corpNo, ym, partCode, cwCode);
        if (!ds.eof())
            return;
        DataSet last = ParamQuery.open(manager, "select Stock_ from StockNum where CorpNo_=? and YM_<? and PartCode_=? "
                + "and CWCode_=? order by YM_ desc limit 1", corpNo, ym, partCode, cwCode);
        // Example: if the nearest earlier month closed at 40, the new month opens with InitStock_
        // 40 and Stock_ 40; with no earlier row, both are 0.
        double init = last.eof() ? 0 : last.getDouble("Stock_");
        ParamQuery.exec(manager, "insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,InitStock_,Stock_) values (?,?,?,?,?,?)",
                corpNo, ym, partCode, cwCode, init, init);
    }

    /** 启用仓库权限检查时，仓别须登记于仓别资料：StockCWList（未停用）或 PartStockCW */
    private void check(UpdateManager manager, String cwCode) throws DataValidateException {
        if (!enableCWAccessCheck)
            return;
        String corpNo = manager.getCorpNo();
        // The union returns a row when the code is found in either table; the Disable_ test
        // applies only to StockCWList.
        DataSet cw = ParamQuery.open(manager, "select CWCode_ from StockCWList where CorpNo_=? and CWCode_=? "
                + "and ifnull(Disable_,0)=0 union select Code_ from PartStockCW where CorpNo_=? and Code_=?", corpNo,
                cwCode, corpNo, cwCode);
        // stopRun receives cw.eof(), so the failing case is a warehouse found in neither table.
        DataValidateException.stopRun(String.format("仓别 %s 不存在或已停用，或您没有权限，不允许存取！", cwCode), cw.eof());
    }
}
