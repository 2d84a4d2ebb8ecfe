package site.obvoro.common.crm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 客户栏位：显示客户名称（简称）栏位，没有名称时显示客户代码；表格中链接到客户资料
 */
public class CusField extends AbstractField {
    private final String nameField;

    public CusField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, 6);
        this.nameField = nameField;
    }

    @Override
    public String getText(DataRow row) {
        String text = row.getString(nameField);
        return HtmlWriter.escape(text.isEmpty() ? row.getString(getField()) : text);
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row) {
        html.print("<a href=\"CusInfo?code=%s\" target=\"_blank\">%s</a>", HtmlWriter.escape(row.getString(getField())),
                getText(row));
    }
}
