/*
 * Loads one processing quotation document through a local service and reports which service names
 * the record uses for append, modify, delete, download and status update, with delete and modify
 * both naming TAppProcDepute.modify.
 */
package site.obvoro.manufacture.cd.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.obvoro.common.finance.TDataSetRecord;

public class TFrmProcDeputeRecord extends TDataSetRecord {

    public TFrmProcDeputeRecord(AbstractForm owner) {
        super(owner);
    }

    public String getAppendService() {
        return "TAppProcDepute.append";
    }

    public String getDeleteService() {
        return "TAppProcDepute.modify";
    }

    public String getModifyService() {
        return "TAppProcDepute.modify";
    }

    public String getDownloadService() {
        return "TAppProcDepute.download";
    }

    public String getUpdateStatusService() {
        return "TAppProcDepute.update_status";
    }

    /**
     * Calls the download service with TBNo_, copies the returned head and rows into dataSet, and
     * throws the service message if the call fails, before dataSet is touched.
     */
    @Override
    public DataSet open(String tbNo) {
        this.tbNo = tbNo;
        svr1 = new LocalService(this.owner);
        svr1.setService(this.getDownloadService());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec())
            throw new RuntimeException(svr1.message());

        // 赋值
        dataSet.head().copyValues(svr1.dataOut().head());
        dataSet.appendDataSet(svr1.dataOut());

        // 价格统一为数值
        while (dataSet.fetch()) {
            // Reading OriUP_ as a double and writing it back stores each row's price as a numeric
            // value, whatever type the service returned.
            dataSet.setValue("OriUP_", dataSet.getDouble("OriUP_"));
        }
        return dataSet;
    }
}
