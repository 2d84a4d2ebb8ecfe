package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 商品仓别明细帐（StockNum，按帐套、月份、料号、仓别）：库存变动增减库存、出库数量与金额，
 * MRP 用量变动增减已领数量与计划数量；启用仓库权限检查时，仓别须存在于仓别资料（PartStockCW）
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
            check(handle, item.getCwCode());
            open(handle, bookMonth, item.getPartCode(), item.getCwCode());
            ParamQuery.exec(handle, "update StockNum set Stock_=Stock_+?,OutNum_=OutNum_+?,OutAmount_=OutAmount_+? "
                    + "where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?", item.getStock(), item.getOutNum(),
                    item.getOutAmount(), handle.getCorpNo(), bookMonth, item.getPartCode(), item.getCwCode());
        } else if (data instanceof MrpNumStockData) {
            MrpNumStockData item = (MrpNumStockData) data;
            open(handle, bookMonth, item.getPartCode(), item.getCwCode());
            ParamQuery.exec(handle, "update StockNum set PickNum_=PickNum_+?,PlanNum_=PlanNum_+? "
                    + "where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?", item.getPickNum(), item.getPlanNum(),
                    handle.getCorpNo(), bookMonth, item.getPartCode(), item.getCwCode());
        }
    }

    /** 帐本月份没有记录时建立，期初库存承接最近的上一个月份 */
    private void open(IHandle handle, String bookMonth, String partCode, String cwCode) {
        if (!ParamQuery.open(handle, "select YM_ from StockNum where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?",
                handle.getCorpNo(), bookMonth, partCode, cwCode).eof())
            return;
        DataSet prior = ParamQuery.open(handle, "select Stock_ from StockNum where CorpNo_=? and YM_<? and PartCode_=? "
                + "and CWCode_=? order by YM_ desc limit 1", handle.getCorpNo(), bookMonth, partCode, cwCode);
        ParamQuery.exec(handle, "insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values (?,?,?,?,?)",
                handle.getCorpNo(), bookMonth, partCode, cwCode, prior.eof() ? 0 : prior.getDouble("Stock_"));
    }

    private void check(IHandle handle, String cwCode) throws WorkingException {
        if (enableCWAccessCheck && ParamQuery.open(handle, "select Code_ from PartStockCW where CorpNo_=? and Code_=?",
                handle.getCorpNo(), cwCode).eof())
            throw new WorkingException(String.format("仓别 %s 不存在或您没有权限", cwCode));
    }
}
