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

    private static final java.util.Map<String, String> exportDataIns = new java.util.concurrent.ConcurrentHashMap<>();
    private DataSet dataIn;

    /** A key under which the input of this call is kept, so an export or print can run it again. */
    public String getExportKey() {
        String json = dataIn == null ? new DataSet().json() : dataIn.json();
        String key = Integer.toHexString(json.hashCode());
        exportDataIns.put(key, json);
        return key;
    }

    /** The input kept under an export key, or null when there is none. */
    public static DataSet exportDataIn(String key) {
        String json = key == null ? null : exportDataIns.get(key);
        return json == null ? null : new DataSet().setJson(json);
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
}
