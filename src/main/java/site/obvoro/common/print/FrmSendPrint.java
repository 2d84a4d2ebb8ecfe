package site.obvoro.common.print;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * 发送打印：读取调用表单存入缓存（FrmSendPrint）的打印要求。打印类（printClassName）为本程序的打印类（PrintReport）时，
 * 将单据（tbNo）写成 PDF 返回；否则（送往打印机的云打印客户端是另一个程序，本程序未连接）不发送，只列出打印请求，
 * 并提供该单据的 PDF（调用表单的 exportPdf）。
 */
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String lastUrl = buff.getString("lastUrl");
            String tbNo = buff.getString("tbNo");
            String printClassName = buff.getString("printClassName");
            PrintReport report = printClassName.isEmpty() ? null : asReport(Application.getBean(this, printClassName));
            if ("printFile".equals(buff.getString("command")) && report != null) {
                HttpServletResponse response = getResponse();
                response.setContentType("application/pdf");
                response.setHeader("Content-Disposition", String.format("inline; filename=\"%s.pdf\"", tbNo));
                report.output(this, tbNo, response.getOutputStream());
                return null;
            }
            if (!lastUrl.isEmpty() && tbNo.isEmpty())
                return new RedirectPage(this, lastUrl);

            UICustomPage page = new UICustomPage(this);
            page.getHeader().setPageTitle("发送打印");
            if (tbNo.isEmpty()) {
                page.setMessage("没有要打印的单据");
                return page;
            }
            page.getHeader().addLeftMenu(lastUrl, "返回单据");
            String form = lastUrl.contains(".") ? lastUrl.substring(0, lastUrl.indexOf('.')) : lastUrl;
            String pdf = String.format("%s.exportPdf?tbNo=%s", form, tbNo);
            String tb = buff.getString("tb");
            page.setMessage("未连接打印机，请打开 PDF 打印");
            page.appendContent(html -> html.println("<p>单别：%s 单号：%s 打印类别：%s</p><p><a href=\"%s\">打开 PDF</a></p>",
                    HtmlWriter.escape(tb), HtmlWriter.escape(tbNo), HtmlWriter.escape(printClassName),
                    HtmlWriter.escape(pdf)));
            return page;
        }
    }

    private static PrintReport asReport(Object bean) {
        return bean instanceof PrintReport ? (PrintReport) bean : null;
    }
}
