/*
 * A search form that adds nothing to the horizontal form it extends: its constructors pass either
 * the owner alone, or the owner with a request and buffer, straight to that parent.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 查询表单：栏位依次横排，提交到 action
 */
public class UIFormSearch extends UIFormHorizontal {

    public UIFormSearch(UIComponent owner) {
        super(owner);
    }

    public UIFormSearch(UIComponent owner, javax.servlet.http.HttpServletRequest request, cn.cerc.mis.other.MemoryBuffer buffer) {
        super(owner, request, buffer);
    }
}
