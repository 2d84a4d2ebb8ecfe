package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 单据同步到外部 ERP（如 U8、U9）。外部 ERP 是另一个程序，本程序未连接任何外部 ERP：
 * 没有设置，也不发送任何数据。
 */
public class SyncERP {

    public SyncERP(IHandle handle) {
    }

    /** 未连接外部 ERP：不发送 */
    public void upload(DataSet dataIn, String tb, DataSet data) {
    }
}
