package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

import java.util.ArrayList;
import java.util.List;

/**
 * 单头表单：栏位依次横排，提交到 action
 */
public class UIFormHorizontal extends UIComponent implements AbstractField.FieldOwner {
    private final List<AbstractField> fields = new ArrayList<>();
    private DataRow current = new DataRow();
    private String action = "";

    public UIFormHorizontal(UIComponent owner) {
        super(owner);
    }

    @Override
    public void addField(AbstractField field) {
        fields.add(field);
        field.setRecord(this::current);
    }

    public List<AbstractField> getFields() {
        return fields;
    }

    public DataRow current() {
        return current;
    }

    public void setRecord(DataRow current) {
        this.current = current;
    }

    public UIFormHorizontal setAction(String action) {
        this.action = action;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form method=\"post\" action=\"%s\"%s>", HtmlWriter.escape(action), attrs());
        if (searchTitle != null)
            html.println("<h2>%s</h2>", HtmlWriter.escape(searchTitle));
        for (AbstractField field : fields)
            field.outputInput(html, current);
        super.output(html);
        html.println("</form>");
    }

    private cn.cerc.mis.core.IForm form;
    private cn.cerc.mis.other.MemoryBuffer buffer;
    private UIComponent buttons;
    private String searchTitle;

    public void setForm(cn.cerc.mis.core.IForm form, cn.cerc.mis.other.MemoryBuffer buffer) {
        this.form = form;
        this.buffer = buffer;
    }

    public cn.cerc.mis.other.MemoryBuffer getBuffer() {
        return buffer;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    /** 表单的按钮（ButtonField）：提交时以其栏位送出其值 */
    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this);
        return buttons;
    }

    /**
     * 读取请求中各栏位的值（并记入缓存），请求中没有时取缓存的值；提交时未勾选的勾选栏位为 false。
     * 返回按下的按钮，没有时为 null。
     */
    public cn.cerc.ui.fields.ButtonField readAll() {
        javax.servlet.http.HttpServletRequest request = form.getRequest();
        cn.cerc.ui.fields.ButtonField pressed = null;
        if (buttons != null) {
            for (UIComponent item : buttons.getComponents()) {
                if (item instanceof cn.cerc.ui.fields.ButtonField) {
                    cn.cerc.ui.fields.ButtonField button = (cn.cerc.ui.fields.ButtonField) item;
                    String value = request.getParameter(button.getField());
                    if (value != null && value.equals(button.getData()))
                        pressed = button;
                }
            }
        }
        for (AbstractField field : fields) {
            String code = field.getField();
            if (code == null)
                continue;
            String value = request.getParameter(code);
            if (value == null && pressed != null && field instanceof cn.cerc.ui.fields.BooleanField)
                value = "false";
            if (value != null) {
                current.setValue(code, value);
                if (buffer != null)
                    buffer.setValue(code, value);
            } else if (buffer != null && buffer.record().exists(code)) {
                current.setValue(code, buffer.getString(code));
            }
        }
        return pressed;
    }
}
