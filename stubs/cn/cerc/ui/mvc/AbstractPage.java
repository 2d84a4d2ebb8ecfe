// Stand-in for the framework's AbstractPage, written from this module's calls: a whole HTML page
// of a form, written to the response by execute().
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;

import java.io.IOException;

public abstract class AbstractPage extends UIComponent implements IPage {
    private final IForm form;
    private String message = "";

    public AbstractPage(IForm form) {
        this.form = form;
    }

    public IForm getForm() {
        return form;
    }

    public String getMessage() {
        return message;
    }

    public AbstractPage setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    public void showError(String message) {
        setMessage(message);
    }

    public String getTitle() {
        return form.getClass().getSimpleName();
    }

    @Override
    public String execute() throws IOException {
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html>");
        html.println("<html><head><meta charset=\"utf-8\"><title>%s</title></head><body>", HtmlWriter.escape(getTitle()));
        output(html);
        html.println("</body></html>");
        form.getResponse().setContentType("text/html;charset=utf-8");
        form.getResponse().getWriter().print(html);
        return null;
    }
}
