package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 单头表单：栏位依次横排，提交到 action
 */
public class UIFormHorizontal extends UIComponent implements AbstractField.FieldOwner {
    private final List<AbstractField> fields = new ArrayList<>();
    private DataRow current = new DataRow();
    private String action = "";
    private final UIComponent buttons = new UIComponent();
    private MemoryBuffer buffer;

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
        super.output(html);
        buttons.output(html);
        html.println("</form>");
    }

    public UIComponent getButtons() {
        return buttons;
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
    }

    /** 表单所在页面的请求 */
    private HttpServletRequest request() {
        for (UIComponent item = getOwner(); item != null; item = item.getOwner())
            if (item instanceof cn.cerc.ui.mvc.AbstractPage)
                return ((cn.cerc.ui.mvc.AbstractPage) item).getForm().getRequest();
        throw new IllegalStateException("表单不在页面中");
    }

    /**
     * 读取栏位值：请求参数（并记入缓存），请求中没有时取缓存中的值；返回按下的按钮（请求中有其栏位与值），没有时为 null
     */
    public ButtonField readAll() {
        HttpServletRequest request = request();
        for (AbstractField field : fields) {
            String code = field.getField();
            if (code == null)
                continue;
            String value = request.getParameter(code);
            if (value != null) {
                current.setValue(code, value);
                if (buffer != null)
                    buffer.setValue(code, value);
            } else if (buffer != null && buffer.record().exists(code)) {
                current.setValue(code, buffer.getString(code));
            }
        }
        for (UIComponent item : buttons.getComponents()) {
            if (item instanceof ButtonField) {
                ButtonField button = (ButtonField) item;
                String value = button.getField() == null ? null : request.getParameter(button.getField());
                if (value != null && value.equals(button.getData()))
                    return button;
            }
        }
        return null;
    }
}
