package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 商品仓别明细帐（StockNum，按帐套、月份、料号、仓别）：库存变动增减本月库存、出库数量与金额，并带入以后各月的库存；
 * MRP 用量变动增减已领数量与计划数量。无该月记录时以前一月库存开帐。启用仓别权限检查时，仓别须存在于仓别资料
 * （stockcwlist）且未停用。
 */
public class StockDetailBook implements UpdateManager.IBook {
    private boolean enableCWAccessCheck;

    public StockDetailBook setEnableCWAccessCheck(boolean enableCWAccessCheck) {
        this.enableCWAccessCheck = enableCWAccessCheck;
        return this;
    }

    @Override
    public void update(IHandle handle, String bookMonth, Object data) throws WorkingException {
        if (data instanceof StockData) {
            StockData item = (StockData) data;
            String ym = month(bookMonth, item.getDate());
            check(handle, item.getCwCode());
            for (String month : new String[] { ym, new Datetime().getYearMonth() })
                open(handle, month, item.getPartCode(), item.getCwCode());
            ParamQuery.exec(handle, "update StockNum set Stock_=Stock_+?,OutNum_=OutNum_+?,OutAmount_=OutAmount_+? "
                    + "where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?", item.getStock(), item.getOutNum(),
                    item.getOutAmount(), handle.getCorpNo(), ym, item.getPartCode(), item.getCwCode());
            ParamQuery.exec(handle, "update StockNum set Stock_=Stock_+? where CorpNo_=? and YM_>? and PartCode_=? "
                    + "and CWCode_=?", item.getStock(), handle.getCorpNo(), ym, item.getPartCode(), item.getCwCode());
        } else if (data instanceof MrpNumStockData) {
            MrpNumStockData item = (MrpNumStockData) data;
            String ym = month(bookMonth, item.getDate());
            open(handle, ym, item.getPartCode(), item.getCwCode());
            ParamQuery.exec(handle, "update StockNum set PickNum_=PickNum_+?,PlanNum_=PlanNum_+? "
                    + "where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?", item.getPickNum(), item.getPlanNum(),
                    handle.getCorpNo(), ym, item.getPartCode(), item.getCwCode());
        }
    }

    /** 帐本月份，未设定时取变动日期所在月份 */
    private static String month(String bookMonth, Datetime date) {
        if (bookMonth != null)
            return bookMonth;
        return (date != null ? date : new Datetime()).getYearMonth();
    }

    /** 帐本月份没有记录时建立，期初库存承接最近的上一个月份 */
    private void open(IHandle handle, String ym, String partCode, String cwCode) {
        DataSet ds = ParamQuery.open(handle, "select UID_ from StockNum where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?",
                handle.getCorpNo(), ym, partCode, cwCode);
        if (!ds.eof())
            return;
        DataSet last = ParamQuery.open(handle, "select Stock_ from StockNum where CorpNo_=? and YM_<? and PartCode_=? "
                + "and CWCode_=? order by YM_ desc limit 1", handle.getCorpNo(), ym, partCode, cwCode);
        double init = last.eof() ? 0 : last.getDouble("Stock_");
        ParamQuery.exec(handle, "insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,InitStock_,Stock_) values (?,?,?,?,?,?)",
                handle.getCorpNo(), ym, partCode, cwCode, init, init);
    }

    private void check(IHandle handle, String cwCode) throws WorkingException {
        if (!enableCWAccessCheck)
            return;
        DataSet cw = ParamQuery.open(handle, "select Disable_ from stockcwlist where CorpNo_=? and CWCode_=?",
                handle.getCorpNo(), cwCode);
        if (cw.eof() || cw.getBoolean("Disable_"))
            throw new WorkingException(String.format("仓别 %s 不存在或已停用，或您没有权限！", cwCode));
    }
}
