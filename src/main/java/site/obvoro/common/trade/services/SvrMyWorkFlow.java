package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 我的签核。签核流程由另一程序提供，此处为其替身：没有配置任何流程，故没有签核记录，也不能签核。
 */
@Component
public class SvrMyWorkFlow implements IService {

    /** 单据的签核记录：没有 */
    public DataSet getAuditRecord(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("result", "");
        return dataOut.setOk();
    }

    /** 单据的签核资料：没有（空单头） */
    public DataSet download(IHandle handle, DataRow headIn) {
        return new DataSet().setOk();
    }

    /** 签核：未配置签核流程 */
    public DataSet check(IHandle handle, DataSet dataIn) throws DataValidateException {
        throw new DataValidateException("签核流程未配置，无法签核");
    }
}
