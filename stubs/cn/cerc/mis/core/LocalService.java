// Stand-in for the framework's LocalService, written from this module's calls: calls a service
// "Class.method" of this program, found as the Spring bean of that class, in the form the method
// is written; an exception comes back as a failed call with its message. getExportKey files the
// call's input for the export that repeats it.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LocalService {
    private final IHandle handle;
    private String service;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    public LocalService(IHandle handle, String service) {
        this.handle = handle;
        this.service = service;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public String message() {
        return dataOut.message();
    }

    public boolean exec(Object... args) {
        for (int i = 0; i + 1 < args.length; i += 2)
            dataIn.head().setValue(args[i].toString(), args[i + 1]);
        dataOut = call(handle, service, dataIn);
        return dataOut.isOk();
    }

    public static DataSet call(IHandle handle, String service, DataSet dataIn) {
        int dot = service.lastIndexOf('.');
        String className = dot < 0 ? service : service.substring(0, dot);
        String methodName = dot < 0 ? "execute" : service.substring(dot + 1);
        DataSet result;
        try {
            Object bean = Application.getBean(handle, className);
            if (bean == null)
                throw new RuntimeException("没有找到服务：" + service);
            result = invoke(handle, bean, methodName, dataIn);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            result = new DataSet().setMessage(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        } catch (Exception e) {
            result = new DataSet().setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    private static DataSet invoke(IHandle handle, Object bean, String methodName, DataSet dataIn) throws Exception {
        for (Method method : bean.getClass().getMethods()) {
            // an interface's default (IService.execute) is not the bean's own service
            if (!method.getName().equals(methodName) || method.isDefault())
                continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 2 && IHandle.class.isAssignableFrom(types[0])) {
                String message = validate(method, dataIn.head());
                if (message != null)
                    return new DataSet().setMessage(message);
                Object arg = types[1] == DataRow.class ? dataIn.head() : dataIn;
                Object out = method.invoke(bean, new Handle(handle), arg);
                DataSet dataOut = out instanceof DataSet ? (DataSet) out : new DataSet();
                if (!(out instanceof DataSet) || dataOut.state() == 0 && dataOut.message().isEmpty())
                    dataOut.setState(out instanceof Boolean && !(Boolean) out ? 0 : 1);
                return dataOut;
            }
            if (types.length == 0 && bean instanceof CustomService) {
                CustomService svr = (CustomService) bean;
                svr.setSession(handle.getSession());
                String message = validate(method, dataIn.head());
                if (message != null)
                    return new DataSet().setMessage(message);
                svr.setDataIn(dataIn);
                svr.setDataOut(new DataSet());
                Object out = method.invoke(svr);
                DataSet dataOut = svr.dataOut();
                dataOut.setState(Boolean.FALSE.equals(out) ? 0 : 1);
                return dataOut;
            }
        }
        for (Method method : bean.getClass().getMethods()) {
            // a Handle whose method takes the DataSet in and returns the DataSet out
            if (method.getName().equals(methodName) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == DataSet.class && bean instanceof Handle) {
                ((Handle) bean).setSession(handle.getSession());
                Object out = method.invoke(bean, dataIn);
                DataSet dataOut = out instanceof DataSet ? (DataSet) out : new DataSet();
                if (dataOut.state() == 0 && dataOut.message().isEmpty())
                    dataOut.setState(1);
                return dataOut;
            }
        }
        throw new RuntimeException("没有找到服务：" + bean.getClass().getSimpleName() + "." + methodName);
    }

    private static String validate(Method method, DataRow headIn) {
        for (DataValidate item : method.getAnnotationsByType(DataValidate.class)) {
            if (!headIn.hasValue(item.value()))
                return !item.message().isEmpty() ? item.message() : item.name() + "不允许为空！";
        }
        return null;
    }

    public LocalService(IHandle handle) {
        this.handle = handle;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String service() {
        return service;
    }

    /** Files the input of the call for the export of its result (as ServiceSign does); returns its key. */
    public String getExportKey() {
        return cn.cerc.mis.client.ServiceSign.saveExportData(handle, service, dataIn);
    }
}
