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
        for (AbstractField field : fields)
            field.outputInput(html, current);
        buttons.output(html);
        super.output(html);
        html.println("</form>");
    }

    private final UIButtons buttons = new UIButtons();
    private javax.servlet.http.HttpServletRequest request;
    private cn.cerc.mis.other.MemoryBuffer buffer;

    /** 表单的按钮列 */
    public static class UIButtons extends UIComponent {
        public void remove(UIComponent button) {
            button.setOwner(null);
        }
    }

    public UIButtons getButtons() {
        return buttons;
    }

    /** 由 createSearch 设定：读取请求参数与缓存 */
    public UIFormHorizontal setRequestBuffer(javax.servlet.http.HttpServletRequest request,
            cn.cerc.mis.other.MemoryBuffer buffer) {
        this.request = request;
        this.buffer = buffer;
        return this;
    }

    /**
     * 读取栏位：请求中有的参数写入当前记录；返回被按下的按钮（请求中其栏位的值等于按钮的值），没有时为 null
     */
    public cn.cerc.ui.fields.ButtonField readAll() {
        // 非 createSearch 建立的表单：取其所在页面的表单请求
        for (UIComponent item = getOwner(); request == null && item != null; item = item.getOwner())
            if (item instanceof cn.cerc.ui.mvc.AbstractPage)
                request = ((cn.cerc.ui.mvc.AbstractPage) item).getForm().getRequest();
        if (request == null)
            return null;
        for (AbstractField field : fields) {
            String value = field.getField() == null ? null : request.getParameter(field.getField());
            if (value != null)
                current.setValue(field.getField(), value);
        }
        for (UIComponent item : buttons.getComponents()) {
            if (item instanceof cn.cerc.ui.fields.ButtonField) {
                cn.cerc.ui.fields.ButtonField button = (cn.cerc.ui.fields.ButtonField) item;
                if (button.getData() != null && button.getData().equals(request.getParameter(button.getField())))
                    return button;
            }
        }
        // 表单没有按钮时，由页面脚本 submitForm(id, opera) 提交：opera 即按下的操作
        String opera = request.getParameter("opera");
        if (buttons.getComponents().isEmpty() && opera != null && !opera.isEmpty())
            return new cn.cerc.ui.fields.ButtonField(null, opera, "opera", opera);
        return null;
    }

    public cn.cerc.mis.other.MemoryBuffer getBuffer() {
        return buffer;
    }

    /** 页签：一组选项，所选的值以 searchTab 提交 */
    public UIFormHorizontal addTabs(java.util.Map<String, String> tabs) {
        addField(new AbstractField(null, "", "searchTab") {
            @Override
            public void outputInput(HtmlWriter html, DataRow row) {
                String value = row == null ? "" : row.getString("searchTab");
                html.print("<div><select name=\"searchTab\">");
                tabs.forEach((k, v) -> html.print("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(k),
                        k.equals(value) ? " selected" : "", HtmlWriter.escape(v)));
                html.println("</select></div>");
            }
        });
        return this;
    }
}
