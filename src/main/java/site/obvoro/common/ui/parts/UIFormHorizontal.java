package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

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
    private MemoryBuffer buffer;
    private HttpServletRequest request;
    private UIComponent buttons;

    /** 查询表单：以请求参数（无则以缓存）读入栏位的值，并记入缓存 */
    public UIFormHorizontal(UIComponent owner, HttpServletRequest request, MemoryBuffer buffer) {
        this(owner);
        this.request = request;
        this.buffer = buffer;
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    /** 表单的按钮 */
    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this);
        return buttons;
    }

    /** 读入各栏位（及代码栏位的名称 栏位_name）：请求中有时取请求的值并记入缓存，否则取缓存的值，都没有时保持默认值 */
    public void readAll() {
        for (AbstractField field : fields) {
            String code = field.getField();
            if (code == null)
                continue;
            for (String name : new String[]{code, code + "_name"}) {
                String value = request == null ? null : request.getParameter(name);
                if (value != null) {
                    current.setValue(name, value);
                    if (buffer != null)
                        buffer.setValue(name, value);
                } else if (buffer != null && buffer.record().exists(name)) {
                    current.setValue(name, buffer.record().getValue(name));
                }
            }
        }
    }
}
