/*
 * Reads quantities for one order line, limited to the handle's account set. Planned and stocked-in
 * quantities come from OrdB, and the reported quantity for a process comes from ProDayB joined to
 * its header. Each getter runs its own query.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 订单明细（OrdB）的生产数量、已入库数量与某制程已报工数量
 */
public class MakeInfo extends Handle {

    public MakeInfo(IHandle owner) {
        super(owner);
    }

    /**
     * getMakeNum and getInNum each call read, so a caller that needs both runs the same query
     * twice.
     */
    public double getMakeNum(String ordNo, int ordIt) {
        return read(ordNo, ordIt).getDouble("MakeNum_");
    }

    public double getInNum(String ordNo, int ordIt) {
        return read(ordNo, ordIt).getDouble("InNum_");
    }

    /** 订单明细某制程已报工（未作废的报工单）的数量 */
    public double getOPEffectNum(String ordNo, int ordIt, String procCode) {
        // h.Status_>-1 counts every report header whose status is above -1 and leaves out the
        // rest.
        DataSet ds = ParamQuery.open(this, "select sum(b.Num_) as Num_ from ProDayB b"
                + " inner join ProDayH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where b.CorpNo_=? and b.OrdNo_=? and b.OrdIt_=? and b.ProcCode_=? and h.Status_>-1",
                getCorpNo(), ordNo, ordIt, procCode);
        return ds.getDouble("Num_");
    }

    private DataSet read(String ordNo, int ordIt) {
        return ParamQuery.open(this, "select MakeNum_,InNum_ from OrdB where CorpNo_=? and TBNo_=? and It_=?",
                getCorpNo(), ordNo, ordIt);
    }
}
