package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;

import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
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

    /** 页面的查询表单，查询条件保留于缓存 */
    public UIFormHorizontal createSearch(MemoryBuffer buffer) {
        UIFormHorizontal search = new UIFormHorizontal(getContent());
        search.bind(getForm().getRequest(), buffer);
        return search;
    }

    /** 查询等待提示的元素（由产品脚本显示，此处不用） */
    public void setSearchWaitingId(String id) {
    }
}
