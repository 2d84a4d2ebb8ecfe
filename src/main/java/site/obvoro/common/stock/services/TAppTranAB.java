/*
 * Deletes the schedule detail rows for one document number and part code, limited to the caller's
 * company, and returns an empty data set marked OK.
 */
package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 到货排程服务
 */
@Component
public class TAppTranAB implements IService {

    /** 删除单据（TBNo_）料号（PartCode_）的到货排程明细（ProDayDetail 表） */
    public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) {
        // If no rows match, nothing is deleted and the method still reports success.
        ParamQuery.exec(handle, "delete from ProDayDetail where CorpNo_=? and TBNo_=? and PartCode_=?", handle.getCorpNo(),
                headIn.getString("TBNo_"), headIn.getString("PartCode_"));
        return new DataSet().setOk();
    }
}
