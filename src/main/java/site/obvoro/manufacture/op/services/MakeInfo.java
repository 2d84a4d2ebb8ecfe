package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 订单明细（OrdB）的生产数量与已入库数量
 */
public class MakeInfo extends Handle {

    public MakeInfo(IHandle owner) {
        super(owner);
    }

    public double getMakeNum(String ordNo, int ordIt) {
        return read(ordNo, ordIt).getDouble("MakeNum_");
    }

    public double getInNum(String ordNo, int ordIt) {
        return read(ordNo, ordIt).getDouble("InNum_");
    }

    private DataSet read(String ordNo, int ordIt) {
        return ParamQuery.open(this, "select MakeNum_,InNum_ from OrdB where CorpNo_=? and TBNo_=? and It_=?",
                getCorpNo(), ordNo, ordIt);
    }
}
