// Stand-in for the framework's JsonPage, written from this module's calls: a page that answers with
// its data as JSON.
package cn.cerc.mis.core;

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
    public String execute() {
        if (form instanceof AbstractForm && ((AbstractForm) form).getResponse() != null)
            ((AbstractForm) form).getResponse().setContentType("application/json;charset=utf-8");
        if (data instanceof String || data instanceof cn.cerc.ui.page.ResultMessage)
            return data.toString();
        return new Gson().toJson(data);
    }
}
