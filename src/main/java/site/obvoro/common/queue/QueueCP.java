package site.obvoro.common.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

/**
 * 通知财务系统生成或作废委外财务单据。财务抛转是另一个程序，本程序未连接：没有设置，也不发送任何数据。
 */
public class QueueCP {

    /** 未连接财务系统：不发送 */
    public void request_创建(IHandle handle, DataRow headOut) {
    }

    /** 未连接财务系统：不发送 */
    public void request_作废(IHandle handle, DataRow headOut) {
    }
}
