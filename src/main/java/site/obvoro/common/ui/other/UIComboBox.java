/*
 * Select control whose options keep insertion order; adding an existing key replaces its text but
 * keeps its position.
 */
package site.obvoro.common.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 下拉选择框；有选择后的页面脚本（setChangeScript）时，其后的“确定”执行该脚本（PageScripts 的 changeComboBox）
 */
public class UIComboBox extends UIComponent {
    private final Map<String, String> items = new LinkedHashMap<>();
    private boolean changeScript;

    public UIComboBox(UIComponent owner) {
        super(owner);
    }

    public UIComboBox add(String key, String text) {
        items.put(key, text);
        return this;
    }

    public UIComboBox setChangeScript(boolean changeScript) {
        this.changeScript = changeScript;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<select");
        if (getId() != null)
            html.print(" id=\"%s\" name=\"%s\"", getId(), getId());
        html.print(">");
        items.forEach((k, v) -> html.print("<option value=\"%s\">%s</option>", HtmlWriter.escape(k), v));
        html.print("</select>");
        // The confirm link passes the id to the page script changeComboBox; with a null id the
        // text null is formatted in.
        if (changeScript)
            html.print(" <a href=\"javascript:changeComboBox('%s')\">确定</a>", getId());
    }
}
