package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.trade.TradeServices;

/**
 * 生产订单生效：订单生效，并把各明细的生产数量记入待生产（ToMK_ 已排产）
 */
@Component
public class TAppTranMK_updateStatus1 implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("生产订单单号不允许为空！", "".equals(tbNo));
        DataSet dataOut = TradeServices.TAppTranOD.update_status.callLocal(handle,
                DataRow.of("TBNo_", tbNo, "Status_", 1)).dataOut();
        if (dataOut.isOk())
            ParamQuery.exec(handle, "update OrdB set ToMK_=1 where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        return dataOut;
    }
}
