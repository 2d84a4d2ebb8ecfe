// Stand-in for the framework's UIForm, written from this module's calls: an HTML form that posts
// its inputs to an action.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.LinkedHashMap;
import java.util.Map;

public class UIForm extends UIComponent {
    private String action = "";
    private String enctype;
    private final Map<String, String> hiddens = new LinkedHashMap<>();

    public UIForm(UIComponent owner) {
        super(owner);
    }

    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    public String getAction() {
        return action;
    }

    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIForm addHidden(String name, String value) {
        hiddens.put(name, value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<form method=\"post\" action=\"%s\"%s", HtmlWriter.escape(action), attrs());
        if (enctype != null)
            html.print(" enctype=\"%s\"", enctype);
        html.println(">");
        hiddens.forEach((k, v) -> html.println("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
                HtmlWriter.escape(k), HtmlWriter.escape(v)));
        super.output(html);
        html.println("</form>");
    }
}
