package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 向外部 ERP 上传单据。外部 ERP 是另一个程序，本程序没有设定任何 ERP 连接：upload 不传送任何资料（空的替身）
 */
public class SyncERP {

    public SyncERP(IHandle handle) {
    }

    public boolean upload(DataSet dataOut, String tableName, DataSet data) {
        return false;
    }
}
