// Part of the framework's replacement (stubs/): the dispatcher of /forms/<Form> and
// /forms/<Form>.<method>: finds the form's Spring bean by class name, gives it the request, the
// response and the signed-in session, runs the method and writes what it returns (a page, a
// redirect, or nothing when the method wrote the response itself).
package cn.cerc.mis.core;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormDispatcher extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        int dot = path.indexOf('.');
        String formId = dot < 0 ? path : path.substring(0, dot);
        String funcCode = dot < 0 ? "" : path.substring(dot + 1);
        Object bean = formId.isEmpty() ? null : Application.getBean(null, formId);
        if (!(bean instanceof AbstractForm)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "没有找到表单：" + formId);
            return;
        }
        AbstractForm form = (AbstractForm) bean;
        try (AppSession session = new AppSession()) {
            form.setSession(session);
            form.setRequest(request);
            form.setResponse(response);
            String result = form._call(funcCode);
            if (result != null && result.startsWith("redirect:"))
                response.sendRedirect(result.substring("redirect:".length()));
            else if (result != null && !response.isCommitted())
                response.getWriter().print(result);
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "没有找到方法：" + path);
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().print("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>错误</title></head><body>"
                    + "<div class=\"message\">" + HtmlWriter.escape(e.getMessage() == null ? e.toString() : e.getMessage())
                    + "</div></body></html>");
        }
    }
}
