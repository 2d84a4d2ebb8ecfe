package site.obvoro.common.trade;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 扫码输入框：扫码枪输入的条码（由产品脚本提交，未提供脚本时可手工输入）
 */
public class BarcodeScan extends UIComponent {
    private String placeholder = "";

    public BarcodeScan setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<input type=\"text\" name=\"%s\" placeholder=\"%s\"%s/>", HtmlWriter.escape(getId()),
                HtmlWriter.escape(placeholder), attrs());
    }

    /** 扫码输入框的 id */
    public String getId() {
        return "barcode";
    }
}
