package site.obvoro.common.finance;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

/**
 * 单据记录：以单据的下载服务读入单头与单身（dataSet），修改后以新增或修改服务保存。各服务名称由子类提供。
 */
public abstract class TDataSetRecord extends Handle implements AutoCloseable {
    public DataSet dataSet = new DataSet();
    private String message = "";

    public TDataSetRecord(AbstractForm form) {
        super(form);
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    public String getMessage() {
        return message;
    }

    /** 读入单据 */
    public DataSet open(String tbNo) {
        LocalService svr = new LocalService(this, getDownloadService());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (svr.exec())
            dataSet = svr.dataOut();
        else {
            message = svr.message();
            dataSet = new DataSet();
        }
        return dataSet;
    }

    /** 新增单据，成功后 dataSet 为新单据（含单号） */
    public boolean append() {
        return save(getAppendService());
    }

    /** 保存单据的单头与单身 */
    public boolean modify() {
        return save(getModifyService());
    }

    private boolean save(String service) {
        LocalService svr = new LocalService(this, service);
        svr.dataIn().head().copyValues(dataSet.head());
        svr.dataIn().appendDataSet(dataSet);
        if (!svr.exec()) {
            message = svr.message();
            return false;
        }
        if (svr.dataOut().head().hasValue("TBNo_"))
            dataSet.head().copyValues(svr.dataOut().head());
        return true;
    }

    @Override
    public void close() {
    }
}
