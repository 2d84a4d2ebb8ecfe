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
        result.handle = handle;
        result.dataIn = dataIn;
        result.dataOut = LocalService.call(handle, id, dataIn);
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

    /** Runs the consumer with the message when the call failed; true when it failed. */
    public boolean isFail(java.util.function.Consumer<String> consumer) {
        if (isFail())
            consumer.accept(message());
        return isFail();
    }

    public ServiceSign isOkElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return this;
    }

    /** The head of the result; a failed call throws its message. */
    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        isOkElseThrow();
        return dataOut.head();
    }

    /** Keeps the head of this call's input for an export, and returns its key. */
    public String getExportKey() {
        return site.obvoro.common.core.excel.ExportExcelQueue.saveDataIn(handle, dataIn.head());
    }

    /** Prints the ServiceSign constants of the service's public methods (a developer's tool). */
    public static void buildSourceCode(Class<?> clazz) {
        for (java.lang.reflect.Method method : clazz.getDeclaredMethods())
            if (java.lang.reflect.Modifier.isPublic(method.getModifiers())
                    && !java.lang.reflect.Modifier.isStatic(method.getModifiers()))
                System.out.printf("public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n", method.getName(),
                        clazz.getSimpleName(), method.getName());
    }
}
