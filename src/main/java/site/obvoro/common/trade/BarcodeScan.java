/*
 * Renders a barcode input as HTML in one of two shapes. Without an id, it writes a self-contained
 * form with a barcode field. With an id, the first scanner with an id among its owner's children
 * writes one shared empty form, and every scanner's input joins that form through the form
 * attribute, so they all submit together. The target method is chosen by reflecting over the
 * public methods of the enclosing page's form class.
 */
package site.obvoro.common.trade;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.mvc.AbstractPage;

/**
 * 扫码输入框。设了 id 时，扫描枪输入后提交到所在表单的 scanQrcode，同一页的各扫码框（如单号、派工单号）一并提交，
 * 以其 id 为参数名；表单没有 scanQrcode 而有 scanQrcodeAppend（扫码计件）时，扫描的派工单号以 tbno 提交到该方法，
 * 并一并提交其所读的员工代码 hCode（多人以逗号分隔）、制程 procCode、工序 stepCode、数量 num。
 * 未设 id 时，扫描的条码以 barcode 参数提交到当前页面；批号扫描页面（scanLotNo）提交到表单的 appendLotNoDetail
 * （同手机端的 scanAppendLotNo）
 */
public class BarcodeScan extends UIComponent {
    private boolean hidden;
    /**
     * Defaults to empty, so the value attribute always has text to escape.
     */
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
        // An empty id is handled the same way as no id.
        if (getId() == null || getId().isEmpty()) {
            cn.cerc.mis.core.IForm form = page() == null ? null : page().getForm();
            // With no enclosing page the URI is empty, so no action attribute is written and the
            // browser posts to the current address.
            String uri = form == null ? "" : form.getRequest().getRequestURI();
            // The action is added only when the request path ends in .scanLotNo; it is built from
            // the form class's simple name plus .appendLotNoDetail.
            html.println("<form method=\"post\"%s><label>扫描条码</label> <input type=\"text\" name=\"barcode\" autofocus/>"
                    + "<button type=\"submit\">确定</button></form>", uri.endsWith(".scanLotNo")
                    ? String.format(" action=\"%s.appendLotNoDetail\"", form.getClass().getSimpleName()) : "");
            return;
        }
        UIComponent owner = getOwner();
        boolean first = true;
        // Only the first child that is a BarcodeScan with a non-empty id writes the shared form,
        // so the id barcodeScan appears once per owner.
        for (UIComponent item : owner.getComponents()) {
            if (item instanceof BarcodeScan && item.getId() != null && !item.getId().isEmpty()) {
                first = item == this;
                break;
            }
        }
        // Without an enclosing page the lookups run against Object, which has neither method.
        Class<?> form = page() == null ? Object.class : page().getForm().getClass();
        // scanQrcode takes precedence when both methods exist; append mode applies only when the
        // form has scanQrcodeAppend alone.
        boolean append = !hasMethod(form, "scanQrcode") && hasMethod(form, "scanQrcodeAppend");
        if (first)
            html.println("<form id=\"barcodeScan\" method=\"post\" action=\"%s.%s\"></form>", form.getSimpleName(),
                    append ? "scanQrcodeAppend" : "scanQrcode");
        // In append mode every scanner submits under the name tbno whatever its id; otherwise the
        // id becomes the parameter name.
        html.print("<input form=\"barcodeScan\" type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", hidden ? "hidden" : "text",
                getId(), append ? "tbno" : getId(), HtmlWriter.escape(value));
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", HtmlWriter.escape(placeholder));
        html.println("/>");
        // In append mode the extra fields are written after every scanner, not only after the
        // first.
        if (append)
            html.println("<input form=\"barcodeScan\" name=\"hCode\" placeholder=\"员工代码\"/>"
                    + "<input form=\"barcodeScan\" name=\"procCode\" placeholder=\"制程代码\"/>"
                    + "<input form=\"barcodeScan\" name=\"stepCode\" placeholder=\"工序代码\"/>"
                    + "<input form=\"barcodeScan\" name=\"num\" placeholder=\"数量\"/>");
        // Hidden scanners get no button and depend on another control to submit the shared form.
        if (!hidden)
            html.println("<button form=\"barcodeScan\" type=\"submit\">扫描</button>");
    }

    private AbstractPage page() {
        UIComponent page = getOwner();
        // Walks up the owner chain and returns null when no ancestor is a page.
        while (page != null && !(page instanceof AbstractPage))
            page = page.getOwner();
        return (AbstractPage) page;
    }

    private static boolean hasMethod(Class<?> form, String name) {
        // Matches by name alone, over public methods including inherited ones and with any
        // parameter list.
        return java.util.Arrays.stream(form.getMethods()).anyMatch(m -> m.getName().equals(name));
    }
}
