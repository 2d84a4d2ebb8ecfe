package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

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
        super.output(html);
        html.println("</form>");
    }

    private UIComponent buttons;
    private HttpServletRequest request;
    private MemoryBuffer buffer;

    /** 读取提交值的请求，与保存查询条件的缓存（可为 null） */
    public UIFormHorizontal setReadSource(HttpServletRequest request, MemoryBuffer buffer) {
        this.request = request;
        this.buffer = buffer;
        return this;
    }

    /** 表单的按钮区 */
    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this);
        return buttons;
    }

    /**
     * 读取提交的栏位值（并记入缓存），未提交的栏位取缓存中上次的值；返回按下的按钮（未按时为 null）
     */
    public ButtonField readAll() {
        if (request == null)
            return null;
        for (AbstractField field : fields) {
            String code = field.getField();
            if (code == null || field instanceof ButtonField)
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
        if (buttons != null) {
            for (UIComponent item : buttons.getComponents()) {
                if (item instanceof ButtonField) {
                    ButtonField button = (ButtonField) item;
                    String value = request.getParameter(button.getField());
                    if (value != null && value.equals(button.getData()))
                        return button;
                }
            }
        }
        return null;
    }
}
