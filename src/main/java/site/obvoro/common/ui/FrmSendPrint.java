package site.obvoro.common.ui;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;

/**
 * 送出打印：单据经打印代理程序送到用户的打印机。打印代理是另一个程序，此处没有设置任何打印机（plain stand-in）：
 * 页面列出待打印的单据，不送出；单据的 PDF 由各表单的导出 PDF 提供。
 */
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            page.getHeader().addLeftMenu(buff.getString("lastUrl"), "返回");
            page.getHeader().setPageTitle("送出打印");
            page.setMessage(String.format("没有设置打印机，单据 %s 未送出打印（%s）", buff.getString("tbNo"),
                    buff.getString("printClassName")));
        }
        return page;
    }
}
