package site.obvoro.common.finance;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

/**
 * 单据记录：以子类给定的下载服务载入整张单据，修改后以修改服务保存
 */
public abstract class TDataSetRecord implements AutoCloseable {
    private final AbstractForm form;
    private DataSet dataSet;
    private String message = "";

    public TDataSetRecord(AbstractForm form) {
        this.form = form;
    }

    public abstract String getDownloadService();

    public abstract String getModifyService();

    public DataSet open(String tbNo) {
        LocalService svr = new LocalService(form, getDownloadService());
        dataSet = svr.exec("TBNo_", tbNo) ? svr.dataOut() : new DataSet();
        message = svr.message();
        return dataSet;
    }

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
