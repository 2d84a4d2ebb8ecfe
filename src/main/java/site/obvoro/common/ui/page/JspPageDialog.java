/*
 * Dialog page that behaves exactly like JspPage; only its type differs.
 */
package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;

/**
 * 对话框页面（如选择、导入页面）
 */
public class JspPageDialog extends JspPage {

    public JspPageDialog(IForm form) {
        super(form);
    }
}
