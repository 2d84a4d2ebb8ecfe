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
    private DataSet dataIn;
    private IHandle handle;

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
        result.dataIn = dataIn;
        result.handle = handle;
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

    public DataSet getDataOutElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return dataOut;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return getDataOutElseThrow().head();
    }

    /**
     * Keeps the call's conditions for an export of the same data and returns their key; they are
     * kept where the Excel export of the forms reads them (the user's "exportKey" buffer).
     */
    public String getExportKey() {
        String json = dataIn == null ? "{}" : dataIn.head().json();
        String key = Integer.toHexString(json.hashCode());
        cn.cerc.mis.other.MemoryBuffer.get("BufferType.getUserForm." + handle.getUserCode() + ".exportKey." + key)
                .setValue("headIn", json);
        return key;
    }
}
