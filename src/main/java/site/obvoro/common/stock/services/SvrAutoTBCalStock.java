package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 跨月单据的库存回算：单据各料号、仓别的月库存，从单据月份起逐月以“上月库存 - 本月出库数”重算（StockNum）
 */
@Component
public class SvrAutoTBCalStock implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        DataSet items = ParamQuery.open(handle, "select h.TBDate_,b.PartCode_,b.CWCode_ from TranC2H h "
                + "inner join TranC2B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.TBNo_=? "
                + "group by b.PartCode_,b.CWCode_", handle.getCorpNo(), tbNo);
        for (DataRow item : items) {
            String ym = item.getFastDate("TBDate_").format("yyyyMM");
            DataSet months = ParamQuery.open(handle, "select YM_,Stock_,OutNum_ from StockNum where CorpNo_=? and PartCode_=? "
                    + "and CWCode_=? and YM_>=? order by YM_", handle.getCorpNo(), item.getString("PartCode_"),
                    item.getString("CWCode_"), ym);
            double stock = 0;
            for (DataRow month : months) {
                if (month.getString("YM_").equals(months.records().get(0).getString("YM_"))) {
                    stock = month.getDouble("Stock_");
                    continue;
                }
                stock = stock - month.getDouble("OutNum_");
                ParamQuery.exec(handle, "update StockNum set Stock_=? where CorpNo_=? and PartCode_=? and CWCode_=? and YM_=?",
                        stock, handle.getCorpNo(), item.getString("PartCode_"), item.getString("CWCode_"),
                        month.getString("YM_"));
            }
        }
        return new DataSet().setOk();
    }
}
