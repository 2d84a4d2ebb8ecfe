/*
 * Moves a draft order to effective. It reads the head's Status_ for the corp and number, rejects a
 * missing order or a non-draft one, then sets Status_=1 and Final_=1 on OrdH and Final_=1 on every
 * OrdB line with that number.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * 订单生效：草稿订单的单头与单身设为已生效
 */
@Component
public class TAppTranOD_updateStatus1 implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataSet ds = ParamQuery.open(handle, "select Status_ from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        if (ds.eof())
            throw new TBNoNotFindException(tbNo);
        // Only Status_ 0 passes, so an order already at 1 or in any other state raises
        // IllegalStateException without updating anything.
        if (ds.getInt("Status_") != 0)
            throw new IllegalStateException(String.format("订单 %s 不是草稿状态，不允许生效！", tbNo));
        ParamQuery.exec(handle, "update OrdH set Status_=1,Final_=1 where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        ParamQuery.exec(handle, "update OrdB set Final_=1 where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        return new DataSet().setOk();
    }
}
