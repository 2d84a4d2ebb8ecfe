package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.UpdateBook;

/**
 * 仓别月库存帐（StockNum）：按帐本月份起，本月及以后各月的库存增减；无该月记录时以前一月库存开帐。
 * 启用仓别权限检查时，仓别须存在于仓别资料（stockcwlist）且未停用。
 */
public class StockDetailBook implements UpdateBook {
    private boolean enableCWAccessCheck;

    public StockDetailBook setEnableCWAccessCheck(boolean enableCWAccessCheck) {
        this.enableCWAccessCheck = enableCWAccessCheck;
        return this;
    }

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        if (!(data instanceof StockData))
            return;
        StockData item = (StockData) data;
        String ym = bookMonth != null ? bookMonth : item.getDate().getYearMonth();
        if (enableCWAccessCheck) {
            DataSet cw = ParamQuery.open(handle, "select Disable_ from stockcwlist where CorpNo_=? and Code_=?",
                    handle.getCorpNo(), item.getCwCode());
            if (cw.eof() || cw.getBoolean("Disable_"))
                throw new RuntimeException(String.format("仓别 %s 不存在或已停用！", item.getCwCode()));
        }
        for (String month : new String[] { ym, new Datetime().getYearMonth() })
            openMonth(handle, month, item);
        ParamQuery.exec(handle, "update StockNum set Stock_=Stock_+?,OutNum_=OutNum_+?,OutAmount_=OutAmount_+? "
                + "where CorpNo_=? and PartCode_=? and CWCode_=? and YM_=?", item.getStock(), item.getOutNum(),
                item.getOutAmount(), handle.getCorpNo(), item.getPartCode(), item.getCwCode(), ym);
        ParamQuery.exec(handle, "update StockNum set Stock_=Stock_+? where CorpNo_=? and PartCode_=? and CWCode_=? and YM_>?",
                item.getStock(), handle.getCorpNo(), item.getPartCode(), item.getCwCode(), ym);
    }

    private void openMonth(IHandle handle, String ym, StockData item) {
        DataSet ds = ParamQuery.open(handle, "select UID_ from StockNum where CorpNo_=? and PartCode_=? and CWCode_=? and YM_=?",
                handle.getCorpNo(), item.getPartCode(), item.getCwCode(), ym);
        if (!ds.eof())
            return;
        DataSet last = ParamQuery.open(handle, "select Stock_ from StockNum where CorpNo_=? and PartCode_=? and CWCode_=? "
                + "and YM_<? order by YM_ desc limit 1", handle.getCorpNo(), item.getPartCode(), item.getCwCode(), ym);
        double init = last.eof() ? 0 : last.getDouble("Stock_");
        ParamQuery.exec(handle, "insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,InitStock_,Stock_) values (?,?,?,?,?,?)",
                handle.getCorpNo(), ym, item.getPartCode(), item.getCwCode(), init, init);
    }
}
