package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;

import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 一般表单页面
 */
public class UICustomPage extends JspPage {

    public UICustomPage(IForm form) {
        super(form);
    }

    public UIToolbar getToolBar(IForm form) {
        return getToolBar();
    }

    /** 页面脚本的函数：写在页面的脚本中 */
    public void addScriptFunction(java.util.function.Consumer<cn.cerc.mis.core.HtmlWriter> script) {
        addScriptCode(script);
    }

    /** 页面内容中的直排表单 */
    public site.obvoro.common.ui.parts.UIFormVertical createForm() {
        return new site.obvoro.common.ui.parts.UIFormVertical(getContent());
    }
}
