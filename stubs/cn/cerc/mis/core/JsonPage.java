// Stand-in for the framework's JsonPage, written from this module's calls: a page that writes its
// data as JSON (a String as it is; an object's own toString when it writes JSON itself, such as ResultMessage).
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
        // a String is written as it is (JSON text); a ResultMessage (or any object that writes its own
        // JSON) as it writes itself; plain values, maps and collections as Gson writes them
        String text = data instanceof String ? (String) data
                : data == null || data instanceof Number || data instanceof Boolean || data instanceof java.util.Map
                        || data instanceof java.util.Collection ? new Gson().toJson(data) : data.toString();
        form.getResponse().getWriter().print(text);
        return null;
    }
}
