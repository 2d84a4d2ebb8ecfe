/*
 * Deletes allocation rows by their target document line, limited to the caller's company.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 单据明细的分量（TranFAB 表：单据明细分配到的数量）
 */
@Component
public class SvrTranFA implements IService {

    /** 清除单据明细（TBNo_、It_）的分量 */
    public DataSet clearObj(IHandle handle, DataRow headIn) {
        // TBNo_ and It_ from the input map to ObjNo_ and ObjIt_; if no rows match, the call still
        // reports OK.
        ParamQuery.exec(handle, "delete from TranFAB where CorpNo_=? and ObjNo_=? and ObjIt_=?", handle.getCorpNo(),
                headIn.getString("TBNo_"), headIn.getInt("It_"));
        return new DataSet().setOk();
    }
}
