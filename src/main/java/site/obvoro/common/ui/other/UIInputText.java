package site.obvoro.common.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 文本输入框
 */
public class UIInputText extends UIComponent {
    private String value = "";
    private String style;

    public UIInputText setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInputText setStyle(String style) {
        this.style = style;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"text\" value=\"%s\"%s%s/>", HtmlWriter.escape(value), attrs(),
                style == null ? "" : " style=\"" + HtmlWriter.escape(style) + "\"");
    }
}
