package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 商品仓别月帐（StockNum，按帐套、月份、料号、仓别）：库存变动增减该月的库存、入库数量与金额、出库数量与金额，
 * 并顺延至其后各月的期初与期末；MRP 用量变动增减该月的已领数量与计划数量。异动记入其日期的月份（未给日期时为
 * 帐本月份），该月没有帐时建立，期初承接之前最近一个月的期末。启用仓库权限检查时，仓别须登记于仓别资料
 * （StockCWList 或 PartStockCW）
 */
public class StockDetailBook implements IBook {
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
            if (enableCWAccessCheck) {
                DataSet cw = ParamQuery.open(manager, "select CWCode_ from StockCWList where CorpNo_=? and CWCode_=? "
                        + "union select Code_ from PartStockCW where CorpNo_=? and Code_=?", corpNo, item.getCwCode(),
                        corpNo, item.getCwCode());
                DataValidateException.stopRun(String.format("仓别 %s 不存在，不允许存取！", item.getCwCode()), cw.eof());
            }
            String ym = item.getDate() != null ? item.getDate().getYearMonth() : manager.getBookMonth();
            openMonth(manager, ym, item.getPartCode(), item.getCwCode());
            ParamQuery.exec(manager, "update StockNum set InNum_=InNum_+?,InAmount_=InAmount_+?,OutNum_=OutNum_+?,"
                    + "OutAmount_=OutAmount_+?,Stock_=Stock_+? where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?",
                    item.getInNum(), item.getInAmount(), item.getOutNum(), item.getOutAmount(), item.getStock(), corpNo,
                    ym, item.getPartCode(), item.getCwCode());
            ParamQuery.exec(manager, "update StockNum set InitStock_=InitStock_+?,Stock_=Stock_+? "
                    + "where CorpNo_=? and YM_>? and PartCode_=? and CWCode_=?", item.getStock(), item.getStock(), corpNo,
                    ym, item.getPartCode(), item.getCwCode());
        } else if (data instanceof MrpNumStockData) {
            MrpNumStockData item = (MrpNumStockData) data;
            String ym = item.getDate() != null ? item.getDate().getYearMonth() : manager.getBookMonth();
            openMonth(manager, ym, item.getPartCode(), item.getCwCode());
            ParamQuery.exec(manager, "update StockNum set PickNum_=PickNum_+?,PlanNum_=PlanNum_+? "
                    + "where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?", item.getPickNum(), item.getPlanNum(),
                    corpNo, ym, item.getPartCode(), item.getCwCode());
        }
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
        double init = last.eof() ? 0 : last.getDouble("Stock_");
        ParamQuery.exec(manager, "insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,InitStock_,Stock_) values (?,?,?,?,?,?)",
                corpNo, ym, partCode, cwCode, init, init);
    }
}
