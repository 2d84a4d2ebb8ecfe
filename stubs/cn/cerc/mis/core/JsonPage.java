// Stand-in for the framework's JsonPage, written from this module's calls: a page that answers with
// its data as JSON (a String as it is; an object's own toString when it writes JSON itself, such as
// ResultMessage; plain values, maps and collections as Gson writes them).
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
        if (data instanceof String)
            return (String) data;
        if (data == null || data instanceof Number || data instanceof Boolean || data instanceof java.util.Map
                || data instanceof java.util.Collection)
            return new Gson().toJson(data);
        return data.toString();
    }
}
