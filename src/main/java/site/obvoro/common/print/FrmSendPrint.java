package site.obvoro.common.print;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * 送打印：产品将单据交给用户电脑上的打印程序（另一程序，此处不连接）；此处改为把单据的资料（单头与单身）
 * 以可打印的页面显示。单据表单的 sendPrint 先在本页缓存中记下 单号、打印类别、lastUrl 与 params
 * （service 与 exportKey：重新调用该服务取得单据资料）
 */
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            page.getHeader().addLeftMenu(buff.getString("lastUrl"), "返回单据");
            page.getHeader().setPageTitle(String.format("打印 %s", buff.getString("tbNo")));
            if (!buff.hasValue("params")) {
                page.setMessage("没有要打印的单据");
                return page;
            }
            JsonObject params = JsonParser.parseString(buff.getString("params")).getAsJsonObject();
            String service = params.has("service") && !params.get("service").isJsonNull() ? params.get("service").getAsString() : "";
            DataSet dataIn = params.has("exportKey") && !params.get("exportKey").isJsonNull() ? ServiceSign.exportDataIn(params.get("exportKey").getAsString()) : null;
            LocalService svr = new LocalService(this, service);
            if (dataIn != null)
                svr.dataIn().head().copyValues(dataIn.head());
            else
                svr.dataIn().head().setValue("TBNo_", buff.getString("tbNo"));
            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            page.appendContent(html -> {
                html.println("<h3>%s %s</h3>", HtmlWriter.escape(buff.getString("printClassName")),
                        HtmlWriter.escape(buff.getString("tbNo")));
                html.println("<table border=\"1\">");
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
        }
        return page;
    }
}
