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
    private IHandle handle;
    private DataSet dataIn;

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

    /** A service of the central server: this program serves it itself, with the token's session. */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    /** Saves the input of this call under a key (the user's ExportKey buffer) so that it can be repeated. */
    public String getExportKey() {
        String json = dataIn == null ? new DataSet().json() : dataIn.json();
        String key = Integer.toHexString(id.hashCode() * 31 + json.hashCode());
        try (cn.cerc.mis.other.MemoryBuffer buff = new cn.cerc.mis.other.MemoryBuffer(
                cn.cerc.mis.core.SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            buff.setValue("data", json);
        }
        return key;
    }

    public ServiceSign isOkElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return this;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return isOkElseThrow().dataOut().head();
    }

    /** Prints the ServiceSign constants of a service class's public service methods. */
    public static void buildSourceCode(Class<?> clazz) {
        String name = clazz.getSimpleName();
        System.out.printf("public static class %s {%n", name);
        for (java.lang.reflect.Method method : clazz.getDeclaredMethods())
            if (java.lang.reflect.Modifier.isPublic(method.getModifiers()) && !java.lang.reflect.Modifier.isStatic(method.getModifiers()))
                System.out.printf("    public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n",
                        method.getName(), name, method.getName());
        System.out.println("}");
    }
}
