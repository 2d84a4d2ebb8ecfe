package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import site.obvoro.common.core.ParamQuery;

/**
 * 生产进度表的一组订单明细（条件以 b.OrdNo_、b.OrdIt_ 表示）：首次领料日期、报废数、重工数与各制程完成数
 */
public class ProProcessTask implements Callable<ProProcessTask.ProProcessData> {
    private final IHandle handle;
    private final String condition;

    /**
     * @param condition 订单明细条件，如 (b.OrdNo_='OD001' and b.OrdIt_=1)or(b.OrdNo_='OD001' and b.OrdIt_=2)
     */
    public ProProcessTask(IHandle handle, String condition) {
        this.handle = handle;
        this.condition = condition;
    }

    /**
     * @param baList    OrdNo_、OrdIt_ 与首张已生效领料单的日期 TBDate_
     * @param srcapNum  “单号;单序”的报废数
     * @param reworkNum “单号;单序”的重工数
     * @param proDay    OrdNo_、OrdIt_、制程 ProcCode_ 及其名称 Name_、完成数 Num_，It_ 为其首次报工的序
     */
    public record ProProcessData(DataSet baList, Map<String, Double> srcapNum, Map<String, Double> reworkNum,
            DataSet proDay) {
    }

    @Override
    public ProProcessData call() {
        String corpNo = handle.getCorpNo();
        DataSet baList = ParamQuery.open(handle, "select b.OrdNo_,b.OrdIt_,min(h.TBDate_) as TBDate_ from TranC2B b"
                + " inner join TranC2H h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " where h.CorpNo_=? and h.TB_='BA' and h.Final_=1 and (" + condition + ")"
                + " group by b.OrdNo_,b.OrdIt_", corpNo);
        Map<String, Double> srcapNum = new HashMap<>();
        Map<String, Double> reworkNum = new HashMap<>();
        DataSet nums = ParamQuery.open(handle, "select b.OrdNo_,b.OrdIt_,sum(b.SrcapNum_) as SrcapNum_,"
                + "sum(b.ReworkNum_) as ReworkNum_ from ProDayB b where b.CorpNo_=? and b.Final_=1 and (" + condition + ")"
                + " group by b.OrdNo_,b.OrdIt_", corpNo);
        for (DataRow row : nums) {
            String key = row.getString("OrdNo_") + ";" + row.getInt("OrdIt_");
            srcapNum.put(key, row.getDouble("SrcapNum_"));
            reworkNum.put(key, row.getDouble("ReworkNum_"));
        }
        DataSet proDay = ParamQuery.open(handle, "select b.OrdNo_,b.OrdIt_,b.ProcCode_,bp.Name_,sum(b.OutNum_) as Num_,"
                + "min(b.UID_) as It_ from ProDayB b"
                + " left join BOMProcess bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_"
                + " where b.CorpNo_=? and b.Final_=1 and (" + condition + ")"
                + " group by b.OrdNo_,b.OrdIt_,b.ProcCode_,bp.Name_", corpNo);
        return new ProProcessData(baList, srcapNum, reworkNum, proDay);
    }
}
