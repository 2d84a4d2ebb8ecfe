package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.trade.TradeServices;

/**
 * 新增生产订单（单别 MK 的订单）：单头单身同订单新增，返回单头 TBNo_
 */
@Component
public class TAppTranMK_append implements IService {

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        dataIn.head().setValue("TB_", TBType.MK.name());
        return TradeServices.TAppTranOD_append.execute.callLocal(handle, dataIn).dataOut();
    }
}
