/*
 * Record helper for the day-production form. It opens a data set through TDataSetRecord, zeroes
 * the head's TAmount_ value, and names the TAppODToTB service used for append, delete, modify,
 * download and status updates.
 */
package site.obvoro.manufacture.op.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class BOMDayProduceRecord extends TDataSetRecord {

    public BOMDayProduceRecord(AbstractForm form) {
        super(form);
    }

    @Override
    public DataSet open(String code) {
        // super.open fills the inherited dataSet first, so the head exists and the zero set next
        // is what the caller receives.
        super.open(code);

        // 设置初始金额为 0
        dataSet.head().setValue("TAmount_", 0);

        return dataSet;
    }

    public String getAppendService() {
        return "TAppODToTB.Append";
    }

    /**
     * Deletion is routed to the same service name as modification.
     */
    public String getDeleteService() {
        return "TAppODToTB.Modify";
    }

    public String getModifyService() {
        return "TAppODToTB.Modify";
    }

    public String getDownloadService() {
        return "TAppODToTB.download";
    }

    public String getUpdateStatusService() {
        return "TAppODToTB.update_status";
    }
}
