// Stand-in for the framework's JsonPage, written from this module's calls: a page that writes its
// data as JSON to the response.
package cn.cerc.mis.core;

import java.io.IOException;

import com.google.gson.Gson;

public class JsonPage implements IPage {
    private final IForm form;
    private Object data;

    public JsonPage(IForm form) {
        this.form = form;
    }

    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().setContentType("application/json;charset=utf-8");
        // a ResultMessage (or any object that writes its own JSON) is written as it writes itself
        String text = data == null || data instanceof Number || data instanceof Boolean || data instanceof String
                || data instanceof java.util.Map || data instanceof java.util.Collection ? new Gson().toJson(data)
                : data.toString();
        form.getResponse().getWriter().print(text);
        return null;
    }
}
