/*
 * Help block that collects text lines and prints each line as an escaped paragraph inside one help
 * div.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具栏区块：操作说明
 */
public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();

    public UISheetHelp(UIComponent owner) {
        super(owner);
    }

    public UISheetHelp addLine(String text) {
        lines.add(text);
        return this;
    }

    /**
     * Formats with String.format before storing, e.g. addLine("共 %d 笔", 3) stores "共 3 笔"; a call
     * with a single string picks the one-argument overload, so no formatting happens.
     */
    public UISheetHelp addLine(String format, Object... args) {
        return addLine(String.format(format, args));
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"help\">");
        for (String line : lines)
            html.print("<p>%s</p>", HtmlWriter.escape(line));
        html.println("</div>");
    }
}
