package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 我的签核。工作流签核是另一个程序：此处没有签核记录，也不能签核（plain stand-in）。
 */
@Component
public class SvrMyWorkFlow implements IService {

    /** 单据的签核进度：没有签核记录 */
    public DataSet getAuditRecord(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("result", "");
        return dataOut.setState(1);
    }

    /** 单据的签核历史：没有签核记录 */
    public DataSet download(IHandle handle, DataRow headIn) {
        return new DataSet().setState(1);
    }

    public DataSet check(IHandle handle, DataRow headIn) {
        return new DataSet().setMessage("没有启用工作流签核，不能签核！");
    }
}
