package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 单笔记录的表单：栏位依次直排（输出同 UIFormHorizontal）
 */
public class UIFormVertical extends UIFormHorizontal {

    public UIFormVertical(UIComponent owner) {
        super(owner);
    }
}
