package site.obvoro.common.admin.forms;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * 发送打印：单据表单的 sendPrint 把打印请求（单别、单号、打印类别、返回页面）记入本表单的缓存。
 * 送往打印机（云打印客户端）是另一个程序，本程序未连接：不发送，只列出打印请求，并提供该单据的 PDF（表单的 exportPdf）。
 */
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("发送打印");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String lastUrl = buff.getString("lastUrl");
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                page.setMessage("没有要打印的单据");
                return page;
            }
            page.getHeader().addLeftMenu(lastUrl, "返回单据");
            String form = lastUrl.contains(".") ? lastUrl.substring(0, lastUrl.indexOf('.')) : lastUrl;
            String pdf = String.format("%s.exportPdf?tbNo=%s", form, tbNo);
            page.setMessage("未连接打印机，请打开 PDF 打印");
            page.appendContent(html -> html.println("<p>单别：%s 单号：%s 打印类别：%s</p><p><a href=\"%s\">打开 PDF</a></p>",
                    HtmlWriter.escape(buff.getString("tb")), HtmlWriter.escape(tbNo),
                    HtmlWriter.escape(buff.getString("printClassName")), HtmlWriter.escape(pdf)));
        }
        return page;
    }
}
