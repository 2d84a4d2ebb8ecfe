/*
 * Single text input with an escaped value, which defaults to empty, and an optional escaped inline
 * style.
 */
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

    /** 页面脚本以 #num 读取的数量框（无 id 时），随表单以 num 提交 */
    @Override
    public void output(HtmlWriter html) {
        // Setting an id on the component suppresses the fixed id and name num.
        html.print("<input type=\"text\"%s value=\"%s\"%s%s/>", getId() == null ? " id=\"num\" name=\"num\"" : "",
                HtmlWriter.escape(value), attrs(),
                style == null ? "" : " style=\"" + HtmlWriter.escape(style) + "\"");
    }
}
