/*
 * Names the backend services this record form calls. Appends go to TAppTranMK_append, delete and
 * modify both go to TAppTranOD_modify, and download and status changes go to TAppTranOD services.
 */
package site.obvoro.manufacture.mk.forms;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class TranMKRecord extends TDataSetRecord {

    public TranMKRecord(AbstractForm form) {
        super(form);
    }

    public String getAppendService() {
        return "TAppTranMK_append";
    }

    public String getDeleteService() {
        return "TAppTranOD_modify";
    }

    public String getModifyService() {
        return "TAppTranOD_modify";
    }

    public String getDownloadService() {
        return "TAppTranOD.download";
    }

    public String getUpdateStatusService() {
        return "TAppTranOD.update_status";
    }
}
