package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 单据表单：栏位依次竖排，提交到 action（读取方式同 UIFormHorizontal）
 */
public class UIFormVertical extends UIFormHorizontal {

    public UIFormVertical(UIComponent owner) {
        super(owner);
    }
}
