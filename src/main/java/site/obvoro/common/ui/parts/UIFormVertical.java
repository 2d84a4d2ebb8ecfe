package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

import java.util.ArrayList;
import java.util.List;

/**
 * 单笔记录表单：栏位依次直排，提交到 action
 */
public class UIFormVertical extends UIComponent implements AbstractField.FieldOwner {
    private final List<AbstractField> fields = new ArrayList<>();
    private DataRow current = new DataRow();
    private String action = "";

    public UIFormVertical(UIComponent owner) {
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

    public UIFormVertical setAction(String action) {
        this.action = action;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form method=\"post\" action=\"%s\"%s>", HtmlWriter.escape(action), attrs());
        for (AbstractField field : fields)
            field.outputInput(html, current);
        super.output(html);
        html.println("<button type=\"submit\" name=\"opera\" value=\"save\">保存</button>");
        html.println("</form>");
    }
}
