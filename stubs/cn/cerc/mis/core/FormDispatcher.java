// Part of the framework's replacement (stubs/): the dispatcher of /forms/<Form> and
// /forms/<Form>.<method>: finds the form's Spring bean by class name, gives it the request, the
// response and the signed-in session, runs the method and writes what it returns (a page, a
// redirect, or nothing when the method wrote the response itself). Errors are logged too; one that
// comes after the response was sent (a PDF) is only logged.
package cn.cerc.mis.core;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormDispatcher extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(FormDispatcher.class);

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
            log.warn("没有找到表单：{}", formId);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "没有找到表单：" + formId);
            return;
        }
        AbstractForm form = (AbstractForm) bean;
        try (AppSession session = new AppSession()) {
            form.setSession(session);
            form.setRequest(request);
            form.setResponse(response);
            if (request.getParameter("saveTran") != null && request.getParameter("data") == null) {
                saveTran(form, funcCode, request, response);
                return;
            }
            if (request.getParameter("_script") != null) {
                // a page-script control (site.obvoro.common.ui.PageScripts): the script's parameters
                form.setRequest(site.obvoro.common.ui.PageScripts.post(request));
                answer(form, funcCode, request, response);
                return;
            }
            String result = form._call(funcCode);
            if (result != null && result.startsWith("redirect:"))
                response.sendRedirect(result.substring("redirect:".length()));
            else if (result != null && !response.isCommitted())
                response.getWriter().print(result);
        } catch (NoSuchMethodException e) {
            log.warn("没有找到方法：{}", path);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "没有找到方法：" + path);
        } catch (Exception e) {
            log.error(path + ": " + e.getMessage(), e);
            if (response.isCommitted())
                return;
            response.reset();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().print("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>错误</title></head><body>"
                    + "<div class=\"message\">" + HtmlWriter.escape(e.getMessage() == null ? e.toString() : e.getMessage())
                    + "</div></body></html>");
        }
    }

    /**
     * The product's saveTran script posts the head fields and the edited lines of a document as
     * JSON ("data") and shows the answer. Here the head form is posted with saveTran=1: the JSON is
     * built from its fields (head) and from the line inputs named field_It (body, one row per It),
     * and the answer (what the method returns, or else writes) is shown as a page with a link back.
     */
    private void saveTran(AbstractForm form, String funcCode, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String itField = request.getParameter("_itField") == null ? "It_" : request.getParameter("_itField");
        java.util.Map<String, Object> head = new java.util.LinkedHashMap<>();
        java.util.Map<String, java.util.Map<String, Object>> body = new java.util.TreeMap<>(
                java.util.Comparator.comparingInt(Integer::parseInt));
        for (java.util.Map.Entry<String, String[]> item : request.getParameterMap().entrySet()) {
            String name = item.getKey();
            String value = item.getValue()[0];
            if ("saveTran".equals(name) || "_itField".equals(name))
                continue;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)_(\\d+)$").matcher(name);
            if (m.matches()) {
                java.util.Map<String, Object> row = body.computeIfAbsent(m.group(2), k -> new java.util.LinkedHashMap<>());
                row.put(itField, Integer.parseInt(m.group(2)));
                row.put(m.group(1), value);
            } else {
                head.put(name, value);
            }
        }
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("head", head);
        data.put("body", new java.util.ArrayList<>(body.values()));
        String json = new com.google.gson.Gson().toJson(data);
        java.io.StringWriter out = new java.io.StringWriter();
        java.io.PrintWriter writer = new java.io.PrintWriter(out);
        form.setRequest(new javax.servlet.http.HttpServletRequestWrapper(request) {
            @Override
            public String getParameter(String name) {
                return "data".equals(name) ? json : super.getParameter(name);
            }
        });
        answer(form, funcCode, request, response);
    }

    /**
     * Runs the method of a posted script: what it writes as JSON is shown as a page with its message and
     * a link back; a page, a redirect or another answer goes out as it is.
     */
    private void answer(AbstractForm form, String funcCode, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        java.io.StringWriter out = new java.io.StringWriter();
        java.io.PrintWriter writer = new java.io.PrintWriter(out);
        form.setResponse(new javax.servlet.http.HttpServletResponseWrapper(response) {
            @Override
            public java.io.PrintWriter getWriter() {
                return writer;
            }
        });
        String result = form._call(funcCode);
        writer.flush();
        if (result != null && result.startsWith("redirect:")) {
            response.sendRedirect(result.substring("redirect:".length()));
            return;
        }
        String message = result != null ? result : out.toString();
        // what the method wrote to the response's stream (an Excel file, a PDF) is its answer
        if (response.isCommitted() || message.isEmpty())
            return;
        try {
            // the JSON the method wrote (a method may also return a page after it)
            com.google.gson.JsonObject answer = com.google.gson.JsonParser.parseReader(
                    new com.google.gson.stream.JsonReader(new java.io.StringReader(message))).getAsJsonObject();
            message = answer.has("message") ? answer.get("message").getAsString()
                    : answer.has("msg") ? answer.get("msg").getAsString() : message;
        } catch (RuntimeException e) {
            // not JSON: a page, written as it is
            response.getWriter().print(message);
            return;
        }
        String back = request.getHeader("Referer") != null ? request.getHeader("Referer")
                : form.getClass().getSimpleName() + ".modify";
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().print("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>保存</title></head><body>"
                + "<div class=\"message\">" + HtmlWriter.escape(message) + "</div><a href=\"" + HtmlWriter.escape(back)
                + "\">返回</a></body></html>");
    }
}
