package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 单据同步到外部 ERP（另一程序）的插口。外部 ERP 是另一个程序，本程序未配置任何外部 ERP 连接，故 upload
 * 不发送任何数据（空的替身）。
 */
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    /** 上传单据 tb（单头与单身 data）：未配置外部 ERP，不发送；没有要做的事，不算失败，故返回 true */
    public boolean upload(DataSet dataIn, String tb, DataSet data) {
        // Always true whatever the inputs, so callers take their success path even with empty or
        // null data sets.
        return true;
    }
}
