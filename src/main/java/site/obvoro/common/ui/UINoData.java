/*
 * Outputs a fixed no-matching-data notice in a div with class noData, wherever it is placed in the
 * component tree.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 查询没有结果时的提示
 */
public class UINoData extends UIComponent {

    public UINoData(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"noData\">没有找到符合条件的数据</div>");
    }
}
