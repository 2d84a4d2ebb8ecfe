/*
 * Adapts JspPage to the calls ordinary forms make. getToolBar ignores its argument,
 * addScriptFunction forwards to addScriptCode, and setSearchWaitingId does nothing. Because of
 * that, JspPage.output always takes the grid input form from saveFormId.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;

import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 一般表单页面
 */
public class UICustomPage extends JspPage {

    public UICustomPage(IForm form) {
        super(form);
    }

    /**
     * The form argument is unused; the page's own toolbar is returned.
     */
    public UIToolbar getToolBar(IForm form) {
        return getToolBar();
    }

    /** 页面的查询表单，查询条件保留于缓存；提交回当前网址 */
    @Override
    public UIFormSearch createSearch(MemoryBuffer buffer) {
        // Unlike JspPage.createSearch, no action is set here.
        return new UIFormSearch(getContent(), getForm().getRequest(), buffer);
    }

    /** 查询等待提示的元素（由产品脚本显示，此处不用） */
    public void setSearchWaitingId(String id) {
    }

    /** 页面脚本的函数：写在页面的脚本中 */
    public void addScriptFunction(java.util.function.Consumer<cn.cerc.mis.core.HtmlWriter> script) {
        addScriptCode(script);
    }

    /** 页面内容中的直排表单 */
    public site.obvoro.common.ui.parts.UIFormVertical createForm() {
        // Unlike JspPage.createForm, binds no request and sets no action.
        return new site.obvoro.common.ui.parts.UIFormVertical(getContent());
    }
}
