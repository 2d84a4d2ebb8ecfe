// Stand-in for the framework's AbstractForm, written from this module's calls: a screen whose
// methods the dispatcher calls by name (/forms/Form.method), with the request, the response and
// the signed-in session.
package cn.cerc.mis.core;

import cn.cerc.db.core.Handle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractForm extends Handle implements IForm {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private final Client client = new Client();

    /** The device that asks: this program serves desktop pages. */
    public static class Client {
        public boolean isPhone() {
            return false;
        }
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public Client getClient() {
        return client;
    }

    public boolean isPhone() {
        return client.isPhone();
    }

    /** Runs the method funcCode (execute when empty) and renders what it returns. */
    public String _call(String funcCode) throws Exception {
        return callDefault(funcCode);
    }

    public String callDefault(String funcCode) throws Exception {
        String name = funcCode == null || funcCode.isEmpty() ? "execute" : funcCode;
        Method method = getClass().getMethod(name);
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            throw e;
        }
        if (result instanceof IPage)
            return ((IPage) result).execute();
        return result == null ? null : result.toString();
    }

    private String name = "";

    /** The form's code: its class name. */
    public String getId() {
        return getClass().getSimpleName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
