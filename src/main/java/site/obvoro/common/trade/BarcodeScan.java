package site.obvoro.common.trade;

import cn.cerc.ui.core.UIComponent;

/**
 * 页面扫码：由产品脚本读取扫描枪输入（脚本未提供），页面上不输出内容
 */
public class BarcodeScan {
    private UIComponent owner;

    public void setOwner(UIComponent owner) {
        this.owner = owner;
    }

    public UIComponent getOwner() {
        return owner;
    }
}
