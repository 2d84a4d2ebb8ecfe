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
        super.output(html);
        html.println("</form>");
    }

    private javax.servlet.http.HttpServletRequest request;
    private cn.cerc.mis.other.MemoryBuffer buffer;
    private UIComponent buttons;

    /** 查询表单：读取请求，并以缓存保留查询条件 */
    public UIFormHorizontal bind(javax.servlet.http.HttpServletRequest request, cn.cerc.mis.other.MemoryBuffer buffer) {
        this.request = request;
        this.buffer = buffer;
        return this;
    }

    /** 按钮区 */
    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this);
        return buttons;
    }

    /**
     * 读取各栏位：请求中有值者取请求值并记入缓存，否则取缓存中的值；返回是否有提交
     */
    public boolean readAll() {
        boolean submit = false;
        for (AbstractField field : fields) {
            String code = field.getField();
            if (code == null)
                continue;
            String value = request == null ? null : request.getParameter(code);
            if (value != null) {
                submit = true;
                current.setValue(code, value);
                if (buffer != null)
                    buffer.setValue(code, value);
            } else if (buffer != null && buffer.hasValue(code)) {
                current.setValue(code, buffer.getString(code));
            }
        }
        return submit;
    }
}
