package site.obvoro.common.trade;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.mvc.AbstractPage;

/**
 * 扫码输入框。设了 id 时，扫描枪输入后提交到所在表单的 scanQrcode，同一页的各扫码框（如单号、派工单号）一并提交，
 * 以其 id 为参数名；未设 id 时，扫描的条码以 barcode 参数提交到当前页面
 */
public class BarcodeScan extends UIComponent {
    private boolean hidden;
    private String value = "";
    private String placeholder;

    public BarcodeScan setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public BarcodeScan setValue(String value) {
        this.value = value;
        return this;
    }

    public BarcodeScan setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (getId() == null || getId().isEmpty()) {
            html.println("<form method=\"post\"><label>扫描条码</label> <input type=\"text\" name=\"barcode\" autofocus/>"
                    + "<button type=\"submit\">确定</button></form>");
            return;
        }
        UIComponent owner = getOwner();
        boolean first = true;
        for (UIComponent item : owner.getComponents()) {
            if (item instanceof BarcodeScan && item.getId() != null && !item.getId().isEmpty()) {
                first = item == this;
                break;
            }
        }
        if (first) {
            UIComponent page = owner;
            while (page != null && !(page instanceof AbstractPage))
                page = page.getOwner();
            String formId = page == null ? "" : ((AbstractPage) page).getForm().getClass().getSimpleName();
            html.println("<form id=\"barcodeScan\" method=\"post\" action=\"%s.scanQrcode\"></form>", formId);
        }
        html.print("<input form=\"barcodeScan\" type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", hidden ? "hidden" : "text",
                getId(), getId(), HtmlWriter.escape(value));
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", HtmlWriter.escape(placeholder));
        html.println("/>");
        if (!hidden)
            html.println("<button form=\"barcodeScan\" type=\"submit\">扫描</button>");
    }
}
