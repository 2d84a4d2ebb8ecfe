package site.obvoro.common.print;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIText;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * 打印中心：调用表单将打印要求记入缓存 FrmSendPrint（printClassName 为负责打印的类，lastUrl 为返回页面）后转到此页。
 * printClassName 为打印类（PrintReport）且 command 为 printFile 时，将单据（tbNo）写成 PDF 返回；为表单时，
 * 列出该表单的各打印方法（printPDF...），点选后由该表单输出 PDF
 */
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String className = buff.getString("printClassName");
            String lastUrl = buff.getString("lastUrl");
            Object bean = "".equals(className) ? null : Application.getBean(this, className);
            if (bean instanceof PrintReport) {
                if (!"printFile".equals(buff.getString("command")) && !lastUrl.isEmpty())
                    return new RedirectPage(this, lastUrl);
                HttpServletResponse response = getResponse();
                response.setContentType("application/pdf");
                response.setHeader("Content-Disposition", String.format("inline; filename=\"%s.pdf\"", buff.getString("tbNo")));
                ((PrintReport) bean).output(this, buff.getString("tbNo"), response.getOutputStream());
                return null;
            }

            UICustomPage page = new UICustomPage(this);
            page.getHeader().setPageTitle("打印");
            if (!"".equals(lastUrl))
                page.getHeader().addLeftMenu(lastUrl, "返回");
            if (bean == null) {
                page.setMessage(String.format("没有找到打印表单 %s", className));
                return page;
            }
            UISheetUrl links = new UISheetUrl(page.getContent());
            links.setCaption("打印报表");
            int count = 0;
            for (Method method : bean.getClass().getMethods()) {
                if (!method.getName().startsWith("printPDF") || method.getParameterCount() > 0
                        || Modifier.isStatic(method.getModifiers()))
                    continue;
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
            if (count == 0)
                new UIText(page.getContent()).setText(String.format("<p>%s 没有可用的打印报表</p>", className));
            return page;
        }
    }
}
