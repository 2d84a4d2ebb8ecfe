package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 单据同步到外部 ERP（另一程序）的插口。本程序未配置任何外部 ERP，故不发送任何数据。
 */
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    /** 上传单据 tb（单头与单身 data）：未配置外部 ERP，不发送 */
    public boolean upload(DataSet dataIn, String tb, DataSet data) {
        return true;
    }
}
