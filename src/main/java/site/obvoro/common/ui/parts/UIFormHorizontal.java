/*
 * Horizontal form that owns its fields and gives each the shared current row. Output writes the
 * fields as inputs, then the button row, then other child components, all inside one post form.
 * readAll is the read side: it picks a request, finds the pressed button, and copies request
 * values into current, plus buffered values when keepInBuffer is on. bind, setForm, setBuffer and
 * the three-argument constructor turn buffering on; setRequestBuffer leaves it unchanged.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 单头表单：栏位依次横排（有标题时先显示标题），按钮在栏位之后，提交到 action
 */
public class UIFormHorizontal extends UIComponent implements AbstractField.FieldOwner {
    private final List<AbstractField> fields = new ArrayList<>();
    /**
     * Fields reach this through a method reference, so setRecord also retargets fields added
     * earlier.
     */
    private DataRow current = new DataRow();
    private String action = "";

    public UIFormHorizontal(UIComponent owner) {
        super(owner);
    }

    @Override
    public void addField(AbstractField field) {
        fields.add(field);
        // A method reference rather than the row itself, so fields follow later setRecord calls.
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
            outputField(html, field);
        // buttons has no owner, so it is output here and not again by super.output; children such
        // as the addTabs radios follow it.
        buttons.output(html);
        super.output(html);
        html.println("</form>");
    }

    /** Writes one field of the form: its input. */
    protected void outputField(HtmlWriter html, AbstractField field) {
        field.outputInput(html, current);
    }

    /**
     * Created without an owner, which keeps it out of this form's child list.
     */
    private final UIButtons buttons = new UIButtons();
    private HttpServletRequest request;

    private cn.cerc.mis.core.IForm form;
    private MemoryBuffer buffer;
    /** 查询表单（三参数构造）：请求中没有的栏位取缓存的值，请求的值记入缓存 */
    private boolean keepInBuffer;

    /** 表单的按钮列 */
    public static class UIButtons extends UIComponent {
        public void remove(UIComponent button) {
            // Detaches a button by clearing its owner.
            button.setOwner(null);
        }
    }

    /** 查询表单：以请求参数（无则以缓存）读入栏位的值，并记入缓存 */
    public UIFormHorizontal(UIComponent owner, HttpServletRequest request, MemoryBuffer buffer) {
        this(owner);
        this.request = request;
        this.buffer = buffer;
        this.keepInBuffer = true;
    }

    /** 表单的按钮（ButtonField）：提交时以其栏位送出其值 */
    public UIButtons getButtons() {
        return buttons;
    }

    /** 查询表单：读取请求，请求的值记入缓存，请求中没有的栏位取缓存的值（同三参数构造） */
    public UIFormHorizontal bind(HttpServletRequest request, MemoryBuffer buffer) {
        this.request = request;
        this.buffer = buffer;
        this.keepInBuffer = true;
        return this;
    }

    /** 设定读取栏位的请求与缓存（单身修改等表单：只读取请求中的栏位，不取缓存的值） */
    public UIFormHorizontal setRequestBuffer(HttpServletRequest request, MemoryBuffer buffer) {
        this.request = request;
        this.buffer = buffer;
        return this;
    }

    private String searchTitle;

    /** 单头表单：读取表单的请求，栏位的值记入缓存 buffer，请求中没有时取缓存的值 */
    public void setForm(cn.cerc.mis.core.IForm form, MemoryBuffer buffer) {
        // Only the form is kept; readAll takes its request when no explicit request was set.
        this.form = form;
        this.buffer = buffer;
        this.keepInBuffer = true;
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    /** 查询表单的缓存：栏位的值记入缓存，请求中没有时取缓存的值 */
    public void setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        this.keepInBuffer = true;
    }

    /** 表单所在页面的请求，不在页面中时为 null */
    private HttpServletRequest request() {
        // Stops at the first AbstractPage ancestor.
        for (UIComponent item = getOwner(); item != null; item = item.getOwner())
            if (item instanceof cn.cerc.ui.mvc.AbstractPage)
                return ((cn.cerc.ui.mvc.AbstractPage) item).getForm().getRequest();
        return null;
    }

    /**
     * 读入各栏位（及代码栏位的名称 栏位_name）：请求中有时取请求的值；查询表单并记入缓存，请求中没有时取缓存的值，
     * 都没有时保持默认值；按下按钮提交时，未勾选的勾选栏位为 false。请求取自 setRequestBuffer（或三参数构造），
     * 否则取自 setForm 的表单，否则取自表单所在的页面。返回被按下的按钮（请求中其栏位的值等于按钮的值；表单没有按钮时
     * 为请求参数 opera 所指的操作），没有时为 null
     */
    public ButtonField readAll() {
        // Request source priority: an explicit request, then the setForm form, then the enclosing
        // page. With none, fields keep their current or buffered values.
        HttpServletRequest request = this.request != null ? this.request : form != null ? form.getRequest() : request();
        ButtonField pressed = null;
        if (request != null) {
            for (UIComponent item : buttons.getComponents()) {
                if (item instanceof ButtonField) {
                    ButtonField button = (ButtonField) item;
                    // A button counts as pressed when the parameter named by its field equals its
                    // data, e.g. field opera, data save and opera=save in the request; the first
                    // match wins.
                    if (button.getData() != null && button.getData().equals(request.getParameter(button.getField()))) {
                        pressed = button;
                        break;
                    }
                }
            }
        }
        for (AbstractField field : fields) {
            String code = field.getField();
            // Fields without a column, and buttons, are not read.
            if (code == null || field instanceof ButtonField)
                continue;
            // Each field is read under its code and under code_name, the latter holding the
            // display name of code fields.
            for (String name : new String[]{code, code + "_name"}) {
                String value = request == null ? null : request.getParameter(name);
                // Unchecked boxes send nothing, so when a pressed button shows the form was
                // submitted, the code of a BooleanField becomes false; its _name key does not.
                if (value == null && pressed != null && name.equals(code) && field instanceof BooleanField)
                    value = "false";
                if (value != null) {
                    current.setValue(name, value);
                    // Request values are written to the buffer only with keepInBuffer, so
                    // setRequestBuffer forms never change it.
                    if (keepInBuffer && buffer != null)
                        buffer.setValue(name, value);
                } else if (keepInBuffer && buffer != null && buffer.record().exists(name)) {
                    // Falls back only when the buffer has the key, so an absent key leaves the
                    // current value untouched.
                    current.setValue(name, buffer.record().getValue(name));
                }
            }
        }
        // 表单没有按钮时，由页面脚本 submitForm(id, opera) 提交：opera 即按下的操作
        String opera = request == null ? null : request.getParameter("opera");
        // Only for forms with no buttons at all: the result is an ownerless ButtonField built from
        // the opera value with the field name opera.
        if (pressed == null && buttons.getComponents().isEmpty() && opera != null && !opera.isEmpty())
            return new ButtonField(null, opera, "opera", opera);
        return pressed;
    }

    /** 其他内容：展开区的栏位即表单自身的栏位（页面不折叠） */
    public UIFormHorizontal getExpender() {
        // Returns the form itself, so fields added to the expander join this form.
        return this;
    }

    /** Tabs above the search: each posts its key as searchTab. */
    public UIFormHorizontal addTabs(java.util.Map<String, String> tabs) {
        new UIComponent(this) {
            @Override
            public void output(HtmlWriter html) {
                // Read at render time from current, so the tab set by readAll or setRecord is
                // checked; keys are compared exactly.
                String value = current.getString("searchTab");
                tabs.forEach((k, v) -> html.print("<label><input type=\"radio\" name=\"searchTab\" value=\"%s\"%s/>%s</label> ",
                        HtmlWriter.escape(k), k.equals(value) ? " checked" : "", HtmlWriter.escape(v)));
            }
        };
        return this;
    }
}
