/*
 * Answers approval calls with fixed results and reads no data; the input is ignored except for the
 * document number that check echoes back.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 我的签核（工作流审批）。审批流程是另一个程序，本程序没有设定任何流程（空的替身）：
 * 没有签核记录，签核动作回报没有待签核的流程
 */
@Component
public class SvrMyWorkFlow implements IService {

    /** 单据的签核进度：没有签核记录 */
    public DataSet getAuditRecord(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("result", "");
        return dataOut.setOk();
    }

    /** 单据的签核资料：没有（空单头） */
    public DataSet download(IHandle handle, DataRow headIn) {
        return new DataSet().setOk();
    }

    public DataSet check(IHandle handle, DataSet dataIn) {
        // Only a message is set here; the state is not marked OK, as it is in the other two
        // methods.
        return new DataSet().setMessage(String.format("单据 %s 没有待签核的流程", dataIn.getString("TBNo_")));
    }
}
