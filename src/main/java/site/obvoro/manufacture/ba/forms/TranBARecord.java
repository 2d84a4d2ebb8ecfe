/*
 * Supplies the inherited record handling with the service names used to append, modify, delete,
 * download and change the status of these documents. Deleting and modifying share one service
 * name.
 */
package site.obvoro.manufacture.ba.forms;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class TranBARecord extends TDataSetRecord {

    public TranBARecord(AbstractForm form) {
        super(form);
    }

    public String getAppendService() {
        return "TAppTranBA_append";
    }

    public String getDeleteService() {
        return "TAppTranBA_modify";
    }

    public String getModifyService() {
        return "TAppTranBA_modify";
    }

    public String getDownloadService() {
        return "TAppTranBA.download";
    }

    public String getUpdateStatusService() {
        return "TAppTranBA.update_status";
    }
}
