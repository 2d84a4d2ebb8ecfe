package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 订单明细的生产数量、已报工数与已入库数
 */
public class MakeInfo {
    private final IHandle handle;

    public MakeInfo(IHandle handle) {
        this.handle = handle;
    }

    /** 订单明细的生产数量 */
    public double getMakeNum(String ordNo, int ordIt) {
        DataSet ds = ParamQuery.open(handle, "select MakeNum_ from OrdB where CorpNo_=? and TBNo_=? and It_=?",
                handle.getCorpNo(), ordNo, ordIt);
        return ds.eof() ? 0 : ds.getDouble("MakeNum_");
    }

    /** 订单明细某制程已报工（未作废的报工单）的数量 */
    public double getOPEffectNum(String ordNo, int ordIt, String procCode) {
        DataSet ds = ParamQuery.open(handle, "select sum(b.Num_) as Num_ from ProDayB b"
                + " inner join ProDayH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where b.CorpNo_=? and b.OrdNo_=? and b.OrdIt_=? and b.ProcCode_=? and h.Status_>-1",
                handle.getCorpNo(), ordNo, ordIt, procCode);
        return ds.getDouble("Num_");
    }

    /** 订单明细已生效的完工入库数量 */
    public double getInNum(String ordNo, int ordIt) {
        DataSet ds = ParamQuery.open(handle, "select sum(b.Num_) as Num_ from TranC2B b"
                + " inner join TranC2H h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where b.CorpNo_=? and b.OrdNo_=? and b.OrdIt_=? and h.TB_='AD' and h.Final_=1",
                handle.getCorpNo(), ordNo, ordIt);
        return ds.getDouble("Num_");
    }
}
