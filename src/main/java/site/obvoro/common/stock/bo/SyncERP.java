package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 同步单据至外部 ERP。外部 ERP 是另一个程序：此处不设连线，upload 不送出任何资料（plain stand-in）。
 */
public class SyncERP {

    public SyncERP(IHandle handle) {
    }

    /** 没有设置外部 ERP：不送出，返回 false */
    public boolean upload(DataSet dataIn, String tranType, DataSet data) {
        return false;
    }
}
