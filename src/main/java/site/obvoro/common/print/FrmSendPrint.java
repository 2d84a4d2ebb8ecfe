/*
 * Print landing page that reads a request left in the user's FrmSendPrint memory buffer and
 * chooses one of four outputs. If printClassName names a PrintReport bean, it streams that
 * report's PDF, or redirects back when not asked to print the file. If the name resolves to any
 * other bean, it lists that bean's printPDF methods as links. Otherwise, if params were stored, it
 * re-runs the named service and renders the document's head and rows as HTML tables. Failing all
 * that, it shows the request itself, with an exportPdf link when the calling form has such a
 * method.
 */
package site.obvoro.common.print;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * 打印中心：调用表单将打印要求记入缓存 FrmSendPrint（printClassName 为负责打印的类，单号 tbNo，lastUrl 为返回页面，
 * params 为 service 与 exportKey：重新调用该服务取得单据资料）后转到此页。
 * printClassName 为打印类（PrintReport）且 command 为 printFile 时，将单据写成 PDF 返回；为表单时，列出该表单的
 * 各打印方法（printPDF...），点选后由该表单输出 PDF；都不是时（打印代理把单据送到用户的打印机，是另一个程序，
 * 此处没有设置），把单据的资料（单头与单身）以可打印的页面显示；没有资料时提示单据未送出打印，列出打印请求（单别 tb、
 * 单号、打印类别）并链接调用表单的 PDF（exportPdf）。
 */
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {
    /** 打印链接没有带服务时（领料退回单），打印类以单号读取单据的服务 */
    private static final Map<String, String> PRINT_SERVICES = Map.of(
            "TRptTranBA", ManufactureServices.TAppTranBA.download.id(),
            "TRptTranBASum", ManufactureServices.TAppTranBA.download.id());

    @Override
    public IPage execute() throws Exception {
        // try-with-resources closes the buffer whichever branch returns. The buffer is keyed by
        // the user code, so each user reads their own request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String className = buff.getString("printClassName");
            String lastUrl = buff.getString("lastUrl");
            // An empty class name skips the bean lookup and falls through to the params or request
            // branches.
            Object bean = "".equals(className) ? null : Application.getBean(this, className);
            if (bean instanceof PrintReport) {
                // Only command printFile streams the PDF. Without it, and with a return page
                // known, the user is sent back. With no lastUrl, the PDF is written anyway.
                if (!"printFile".equals(buff.getString("command")) && !lastUrl.isEmpty())
                    return new RedirectPage(this, lastUrl);
                HttpServletResponse response = getResponse();
                response.setContentType("application/pdf");
                // inline asks the browser to display the PDF rather than download it, named after
                // the document number; for example, tbNo AB001 gives AB001.pdf.
                response.setHeader("Content-Disposition", String.format("inline; filename=\"%s.pdf\"", buff.getString("tbNo")));
                ((PrintReport) bean).output(this, buff.getString("tbNo"), response.getOutputStream());
                // No page is returned because the PDF body is already in the response.
                return null;
            }

            UICustomPage page = new UICustomPage(this);
            if (!"".equals(lastUrl))
                page.getHeader().addLeftMenu(lastUrl, "返回");
            // Any bean that is not a PrintReport is treated as a form with print methods. This
            // check comes before params, so stored params are not used in that case.
            if (bean != null)
                return printMethods(page, bean, className);
            if (buff.hasValue("params"))
                return printData(page, buff);
            return printRequest(page, buff, className, lastUrl);
        }
    }

    /**
     * 打印请求：单据没有资料可重新取得时，列出打印请求（单别、单号、打印类别），并链接调用表单的 PDF（exportPdf）；
     * 没有单号时提示没有要打印的单据
     */
    private IPage printRequest(UICustomPage page, MemoryBuffer buff, String className, String lastUrl) {
        String tbNo = buff.getString("tbNo");
        page.getHeader().setPageTitle("发送打印");
        if (tbNo.isEmpty()) {
            page.setMessage("没有要打印的单据");
            return page;
        }
        // The form name is lastUrl up to its first dot; for example, FrmTranBA.modify gives
        // FrmTranBA. A lastUrl without a dot is used whole.
        String form = lastUrl.contains(".") ? lastUrl.substring(0, lastUrl.indexOf('.')) : lastUrl;
        String pdf = String.format("%s.exportPdf?tbNo=%s", form, tbNo);
        String tb = buff.getString("tb");
        Object formBean = "".equals(form) ? null : Application.getBean(this, form);
        // The PDF link is offered only when the form bean has a public method named exportPdf.
        // getMethods finds it by reflection, including inherited public methods.
        boolean hasPdf = formBean != null && java.util.Arrays.stream(formBean.getClass().getMethods())
                .anyMatch(m -> "exportPdf".equals(m.getName()));
        page.setMessage(String.format("没有设置打印机，单据 %s 未送出打印（%s）", tbNo, className) + (hasPdf ? "，请打开 PDF 打印" : ""));
        // Every inserted value is escaped. The fourth argument fills a placeholder only when the
        // link text is appended, which happens when hasPdf is true.
        page.appendContent(html -> html.println("<p>单别：%s 单号：%s 打印类别：%s</p>" + (hasPdf ? "<p><a href=\"%s\">打开 PDF</a></p>" : ""),
                HtmlWriter.escape(tb), HtmlWriter.escape(tbNo), HtmlWriter.escape(className), HtmlWriter.escape(pdf)));
        return page;
    }

    /** 打印表单的各打印方法 */
    private IPage printMethods(UICustomPage page, Object bean, String className) {
        page.getHeader().setPageTitle("打印");
        UISheetUrl links = new UISheetUrl(page.getContent());
        links.setCaption("打印报表");
        int count = 0;
        for (Method method : bean.getClass().getMethods()) {
            // Only public instance methods with no parameters whose names start with printPDF
            // become links.
            if (!method.getName().startsWith("printPDF") || method.getParameterCount() > 0
                    || Modifier.isStatic(method.getModifiers()))
                continue;
            // The plain printPDF method is offered three times, with type small, big and security.
            // Any other printPDF... method gives one link without a type. For example, a bean with
            // printPDF and printPDFSum yields four links.
            for (String type : "printPDF".equals(method.getName()) ? new String[] { "small", "big", "security" }
                    : new String[] { "" }) {
                UrlRecord url = links.addUrl();
                url.setSite(className + "." + method.getName()).setName(method.getName() + ("".equals(type) ? "" : " " + type));
                if (!"".equals(type))
                    url.putParam("type", type);
                url.putParam("fastPrint", "true");
                count++;
            }
        }
        // count tracks the links added, so this message appears only when no method qualified.
        if (count == 0)
            new UIText(page.getContent()).setText(String.format("<p>%s 没有可用的打印报表</p>", className));
        return page;
    }

    /** 单据的资料：以 params 的服务（及 exportKey 保存的条件，无则以单号）重新取得 */
    private IPage printData(UICustomPage page, MemoryBuffer buff) {
        page.getHeader().setPageTitle(String.format("打印 %s", buff.getString("tbNo")));
        JsonObject params = JsonParser.parseString(buff.getString("params")).getAsJsonObject();
        // A service named in params takes precedence. Otherwise the print class is looked up in
        // PRINT_SERVICES, and an unlisted class leaves the service empty.
        String service = params.has("service") && !params.get("service").isJsonNull() ? params.get("service").getAsString()
                : PRINT_SERVICES.getOrDefault(buff.getString("printClassName"), "");
        if ("".equals(service)) // 打印链接没有带服务，打印类也没有对应的服务：列出打印要求
            return printRequest(page, buff, buff.getString("printClassName"), buff.getString("lastUrl"));
        // When exportKey is present, ServiceSign.exportDataIn restores the saved service input.
        // Without it, dataIn stays null and each call is keyed by the document number alone.
        DataSet dataIn = params.has("exportKey") && !params.get("exportKey").isJsonNull()
                ? ServiceSign.exportDataIn(this, params.get("exportKey").getAsString()) : null;
        // a batch print (tbNos) reads each document of the batch by its number
        String tbNos = params.has("tbNos") && !params.get("tbNos").isJsonNull() ? params.get("tbNos").getAsString() : "";
        DataSet dataOut = new DataSet();
        // Splits either the comma-separated tbNos or the single tbNo; for example, tbNos A1,A2
        // runs the service twice. The restored exportKey input is used only for a single,
        // non-batch print.
        for (String tbNo : (tbNos.isEmpty() ? buff.getString("tbNo") : tbNos).split(",")) {
            // A new LocalService is created for each number so that one document's input does not
            // carry into the next.
            LocalService svr = new LocalService(this, service);
            if (dataIn != null && tbNos.isEmpty())
                svr.dataIn().head().copyValues(dataIn.head());
            else
                svr.dataIn().head().setValue("TBNo_", tbNo);
            // The first failing call stops the loop and shows its message, and any documents
            // already read are not shown.
            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }
            // Each document's result is appended in turn into one DataSet, so a batch renders as a
            // single table.
            dataOut.appendDataSet(svr.dataOut(), true);
        }
        String title = String.format("<h3>%s %s</h3>", HtmlWriter.escape(buff.getString("printClassName")),
                HtmlWriter.escape(buff.getString("tbNo")));
        page.appendContent(html -> {
            html.println(title);
            html.println("<table border=\"1\">");
            // The head is rendered as one name-and-value row per field. The body follows as a
            // table whose columns come from the DataSet's field list, with every value escaped.
            dataOut.head().items().forEach((k, v) -> html.println("<tr><th>%s</th><td>%s</td></tr>",
                    HtmlWriter.escape(k), HtmlWriter.escape(dataOut.head().getString(k))));
            html.println("</table><br/><table border=\"1\"><tr>");
            for (String field : dataOut.fields().names())
                html.print("<th>%s</th>", HtmlWriter.escape(field));
            html.println("</tr>");
            for (DataRow row : dataOut) {
                html.print("<tr>");
                for (String field : dataOut.fields().names())
                    html.print("<td>%s</td>", HtmlWriter.escape(row.getString(field)));
                html.println("</tr>");
            }
            html.println("</table>");
        });
        return page;
    }
}
