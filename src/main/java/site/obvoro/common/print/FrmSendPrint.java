package site.obvoro.common.print;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;

/**
 * 发送打印：读取调用表单存入缓存（FrmSendPrint）的打印要求，以打印类（printClassName）将单据（tbNo）写成 PDF 返回
 */
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String lastUrl = buff.getString("lastUrl");
            PrintReport report = Application.getBean(this, buff.getString("printClassName"));
            if (!"printFile".equals(buff.getString("command")) || report == null)
                return new RedirectPage(this, lastUrl.isEmpty() ? "FrmSendPrint" : lastUrl);
            HttpServletResponse response = getResponse();
            response.setContentType("application/pdf");
            response.setHeader("Content-Disposition", String.format("inline; filename=\"%s.pdf\"", buff.getString("tbNo")));
            report.output(this, buff.getString("tbNo"), response.getOutputStream());
            return null;
        }
    }
}
