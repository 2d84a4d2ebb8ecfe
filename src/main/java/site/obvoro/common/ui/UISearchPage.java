/*
 * Search page that adds nothing to UICustomPage beyond its constructor.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;

/**
 * 查询页面：上方查询条件，下方查询结果
 */
public class UISearchPage extends UICustomPage {

    public UISearchPage(IForm form) {
        super(form);
    }
}
