package site.obvoro.common.print;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * 发送打印：读取调用表单存入缓存（FrmSendPrint）的打印要求，以打印类（printClassName）将单据（tbNo）写成 PDF 返回。
 * 打印代理（把单据送到用户的打印机）是另一个程序，此处没有设置：没有该打印类时，页面列出待打印的单据，不送出；
 * 单据的 PDF 另由各表单的导出 PDF 提供。
 */
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String printClassName = buff.getString("printClassName");
            Object bean = printClassName.isEmpty() ? null : Application.getBean(this, printClassName);
            if ("printFile".equals(buff.getString("command")) && bean instanceof PrintReport) {
                HttpServletResponse response = getResponse();
                response.setContentType("application/pdf");
                response.setHeader("Content-Disposition", String.format("inline; filename=\"%s.pdf\"", buff.getString("tbNo")));
                ((PrintReport) bean).output(this, buff.getString("tbNo"), response.getOutputStream());
                return null;
            }
            UICustomPage page = new UICustomPage(this);
            page.getHeader().addLeftMenu(buff.getString("lastUrl"), "返回");
            page.getHeader().setPageTitle("送出打印");
            page.setMessage(String.format("没有设置打印机，单据 %s 未送出打印（%s）", buff.getString("tbNo"), printClassName));
            return page;
        }
    }
}
