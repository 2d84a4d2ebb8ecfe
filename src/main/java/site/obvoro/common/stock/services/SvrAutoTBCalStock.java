package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 跨月单据的库存回算：对单据 TBNo_ 的各料号与仓别（StockNum），自单据月份起逐月以上月期末为期初，
 * 重算期末库存（期初 + 入库数 - 出库数）
 */
@Component
public class SvrAutoTBCalStock implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        DataSet lines = ParamQuery.open(handle, "select distinct h.TBDate_,b.PartCode_,b.CWCode_ from TranC2H h "
                + "inner join TranC2B b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where h.CorpNo_=? and h.TBNo_=?",
                handle.getCorpNo(), tbNo);
        for (DataRow line : lines) {
            String ym = line.getFastDate("TBDate_").getYearMonth();
            DataSet months = ParamQuery.open(handle, "select YM_,InNum_,OutNum_,Stock_,InitStock_ from StockNum "
                    + "where CorpNo_=? and PartCode_=? and CWCode_=? and YM_>=? order by YM_", handle.getCorpNo(),
                    line.getString("PartCode_"), line.getString("CWCode_"), ym);
            Double last = null;
            for (DataRow month : months) {
                double init = last == null ? month.getDouble("InitStock_") : last;
                last = init + month.getDouble("InNum_") - month.getDouble("OutNum_");
                ParamQuery.exec(handle, "update StockNum set InitStock_=?,Stock_=? where CorpNo_=? and PartCode_=? "
                        + "and CWCode_=? and YM_=?", init, last, handle.getCorpNo(), line.getString("PartCode_"),
                        line.getString("CWCode_"), month.getString("YM_"));
            }
        }
        return new DataSet().setOk();
    }
}
