package site.obvoro.common.trade;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 条码扫描输入：扫描枪输入的条码以 barcode 参数提交
 */
public class BarcodeScan extends UIComponent {

    @Override
    public void output(HtmlWriter html) {
        html.println("<form method=\"post\"><label>扫描条码</label> <input type=\"text\" name=\"barcode\" autofocus/>"
                + "<button type=\"submit\">确定</button></form>");
    }
}
