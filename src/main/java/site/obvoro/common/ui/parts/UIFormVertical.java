/*
 * Vertical single-record form: editable fields render exactly as in the horizontal parent, while
 * read-only fields are replaced by a label and plain text.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 单笔记录的表单：栏位依次直排，只读栏位显示为文字，可修改栏位为输入框，提交到 action（其余同 UIFormHorizontal）
 */
public class UIFormVertical extends UIFormHorizontal {

    public UIFormVertical(UIComponent owner) {
        super(owner);
    }

    @Override
    protected void outputField(HtmlWriter html, AbstractField field) {
        // Read-only fields show the field name and that field's text for the form's current
        // record; every other field falls through to the parent's input rendering.
        if (field.isReadonly())
            html.println("<div><label>%s</label> <span>%s</span></div>", field.getName(),
                    field.getText(current()));
        else
            super.outputField(html, field);
    }
}
