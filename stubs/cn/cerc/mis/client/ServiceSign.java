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
        result.headIn = dataIn.head();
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

    private String exportKey;
    private IHandle handle;
    private DataRow headIn;

    /** The saved query of this call (its head), for an export link that repeats it; saved where the
     * program's Excel export (ExportExcelQueue) reads it. */
    public String getExportKey() {
        if (exportKey == null && handle instanceof site.obvoro.common.ui.CustomForm && headIn != null)
            exportKey = site.obvoro.common.core.excel.ExportExcelQueue.saveDataIn((site.obvoro.common.ui.CustomForm) handle,
                    headIn);
        return exportKey;
    }

    public ServiceSign setExportKey(String exportKey) {
        this.exportKey = exportKey;
        return this;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        isOkElseThrow();
        return dataOut.head();
    }

    public DataSet getDataOutElseThrow() throws ServiceExecuteException {
        isOkElseThrow();
        return dataOut;
    }

    public ServiceSign isOkElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return this;
    }

    /** Lists the ServiceSign constants a service class would declare (its public boolean methods). */
    public static void buildSourceCode(Class<?> clazz) {
        for (java.lang.reflect.Method method : clazz.getDeclaredMethods())
            if (java.lang.reflect.Modifier.isPublic(method.getModifiers()) && method.getReturnType() == boolean.class
                    && method.getParameterCount() == 0)
                System.out.printf("public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n",
                        method.getName(), clazz.getSimpleName(), method.getName());
    }
}
