package site.obvoro.common.finance;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

/**
 * 一张单据的数据：open 以下载服务读取单头与单身，调用者修改后由 modify 以修改服务整张保存
 */
public abstract class TDataSetRecord implements AutoCloseable {
    private final AbstractForm owner;
    private DataSet dataSet = new DataSet();
    private String message = "";

    public TDataSetRecord(AbstractForm owner) {
        this.owner = owner;
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    /** 读取单据；读取失败时返回空的数据，getMessage 为原因 */
    public DataSet open(String tbNo) {
        LocalService svr = new LocalService(owner, getDownloadService());
        if (svr.exec("TBNo_", tbNo)) {
            dataSet = svr.dataOut();
        } else {
            message = svr.message();
            dataSet = new DataSet();
        }
        return dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public boolean modify() {
        LocalService svr = new LocalService(owner, getModifyService());
        svr.dataIn().head().copyValues(dataSet.head());
        svr.dataIn().appendDataSet(dataSet);
        if (!svr.exec()) {
            message = svr.message();
            return false;
        }
        return true;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void close() {
    }
}
