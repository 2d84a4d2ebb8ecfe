// Stand-in for the framework's JsonPage, written from this module's calls: a page that writes its
// data as JSON (an object's own toString when it writes JSON itself, such as ResultMessage).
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
        String text = data instanceof cn.cerc.ui.page.ResultMessage || data instanceof String ? String.valueOf(data)
                : new Gson().toJson(data);
        form.getResponse().setContentType("application/json;charset=utf-8");
        form.getResponse().getWriter().print(text);
        return null;
    }
}
