// Stand-in for the framework's ServiceSign, written from this module's calls: the name of a
// service ("Class.method"); callLocal runs it in this program and returns the result as a sign
// that holds its data.
package cn.cerc.mis.client;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.LocalService;

public class ServiceSign {
    private final String id;
    private DataSet dataOut;

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle) {
        return callLocal(handle, new DataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return callLocal(handle, dataIn);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.dataOut = LocalService.call(handle, id, dataIn);
        result.handle = handle;
        result.dataIn = dataIn;
        return result;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public boolean isOk() {
        return dataOut != null && dataOut.isOk();
    }

    public boolean isFail() {
        return !isOk();
    }

    public String message() {
        return dataOut == null ? "" : dataOut.message();
    }
    private IHandle handle;
    private DataSet dataIn;

    /** The service belongs to the central server; in this program it is one of its own beans. */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    /** Keeps the conditions of the call for the export of its result (ExportExcelQueue). */
    public String getExportKey() {
        return site.obvoro.common.core.excel.ExportExcelQueue.saveDataIn(handle, dataIn.head());
    }
}
