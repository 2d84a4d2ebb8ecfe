// Stand-in for the framework's ServiceSign, written from this module's calls: the name of a
// service ("Class.method"); callLocal (and callRemote, whose services are this program's own too)
// runs it in this program and returns the result as a sign that holds its data; getExportKey files
// the call's input for the export (or print) that repeats it, and exportDataIn reads it back;
// buildSourceCode prints the signs of a service.
package cn.cerc.mis.client;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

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
        result.handle = handle;
        result.dataIn = dataIn;
        result.dataOut = LocalService.call(handle, id, dataIn);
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

    /** The result; a failed call throws its message. */
    public DataSet getDataOutElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return dataOut;
    }

    /** A service of the central server: this program serves it itself, with the token's session. */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    /** Files this call's input for the user, as the export of its result repeats it; returns its key. */
    public String getExportKey() {
        return saveExportData(handle, id, dataIn);
    }

    /**
     * Files the input of a call of the service for the user, under SystemBuffer.User.ExportKey and
     * its key, as "data" (the DataSet JSON) that the export of its result repeats; returns the key.
     * Shared by ServiceSign and LocalService.
     */
    public static String saveExportData(IHandle handle, String service, DataSet dataIn) {
        String data = dataIn == null ? new DataSet().json() : dataIn.json();
        String key = Integer.toHexString((service + data).hashCode());
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            buff.setValue("data", data);
        }
        return key;
    }

    /** The input filed by saveExportData for the user under the key, or null when there is none. */
    public static DataSet exportDataIn(IHandle handle, String key) {
        if (key == null)
            return null;
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            return buff.hasValue("data") ? new DataSet().setJson(buff.getString("data")) : null;
        }
    }

    /** Prints the ServiceSign constants of the public methods of a service class. */
    public static void buildSourceCode(Class<?> clazz) {
        System.out.printf("public static class %s {%n", clazz.getSimpleName());
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (java.lang.reflect.Method method : clazz.getDeclaredMethods())
            if (java.lang.reflect.Modifier.isPublic(method.getModifiers())
                    && !java.lang.reflect.Modifier.isStatic(method.getModifiers()))
                names.add(method.getName());
        for (String name : names)
            System.out.printf("    public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n", name,
                    clazz.getSimpleName(), name);
        System.out.println("}");
    }

    /** The input of the call this sign holds. */
    public DataSet dataIn() {
        return dataIn;
    }
}
