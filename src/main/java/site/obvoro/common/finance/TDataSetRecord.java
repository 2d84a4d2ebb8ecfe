package site.obvoro.common.finance;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

/**
 * 单据记录：经下载服务打开单据（单头与单身），修改后经修改服务保存；服务名由子类给出
 */
public abstract class TDataSetRecord implements AutoCloseable {
    private final AbstractForm form;
    private DataSet dataSet = new DataSet();
    private String message = "";

    public TDataSetRecord(AbstractForm form) {
        this.form = form;
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    /** 打开单据，单号不存在时抛出异常 */
    public DataSet open(String tbNo) {
        LocalService svr = new LocalService(form, getDownloadService());
        if (!svr.exec("TBNo_", tbNo))
            throw new RuntimeException(svr.message());
        dataSet = svr.dataOut();
        return dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    /** 保存单据的修改，失败时 getMessage 给出原因 */
    public boolean modify() {
        LocalService svr = new LocalService(form, getModifyService());
        svr.dataIn().head().copyValues(dataSet.head());
        svr.dataIn().appendDataSet(dataSet);
        boolean result = svr.exec();
        message = svr.message();
        return result;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void close() {
    }
}
