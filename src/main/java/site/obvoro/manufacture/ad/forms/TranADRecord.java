/*
 * Supplies the TAppTranAD service names that the TDataSetRecord base uses to append, delete,
 * modify, download and update the status of these records.
 */
package site.obvoro.manufacture.ad.forms;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class TranADRecord extends TDataSetRecord {

    public TranADRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppTranAD.append";
    }

    /**
     * Delete goes through the same service as modify, TAppTranAD.modify.
     */
    @Override
    public String getDeleteService() {
        return "TAppTranAD.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranAD.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAD.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAD.update_status";
    }

}
