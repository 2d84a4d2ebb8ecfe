/*
 * Tests the rework order pages over HTTP on the rows TfTestData puts in. An order for D1 gets its
 * processes, TWP1 by selection and TWP2 by scan, and quantities for both lines. It is then
 * confirmed, turned into a daily report and printed, and the print is read back as PDF text. Pages
 * are checked by their HTML and messages, and stock is checked in the database. The second test
 * scans an unknown dispatch order and confirms the empty order, expecting both refusals.
 */
package site.obvoro.manufacture.tf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.url;
import static site.obvoro.manufacture.tf.TfTestData.D1;
import static site.obvoro.manufacture.tf.TfTestData.value;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 生产返工单: add, select processes, add two dispatch orders, scan, confirm, create the daily
 * report, print; the code's own messages on mistakes.
 */
public class FrmTranRWTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        TfTestData.insert();
    }

    @Test
    public void addConfirmCreateReportPrint() throws Exception {
        // Step 1 only redirects to the department list; the test then calls appendHead with the
        // department directly and skips appendStep2.
        assertTrue(location(get("FrmTranRW.appendStep1")).endsWith("/SelectDeptInfo"));
        String modify = location(get("FrmTranRW.appendHead?deptCode=" + D1));
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        // the caption 返工制程 of the head is the link to the process selection
        String select = get("FrmTranRW.modify?tbNo=" + tbNo).body().replaceAll("(?s).*<a href=\"([^\"]*)\">返工制程</a>.*", "$1");
        assertEquals("FrmTranRW.selectProcCode", select);
        String page = get(select).body();
        assertTrue(page.contains("value=\"TQ2\""), page);
        // Both processes are ticked. Their names appear later as 测试裁剪,测试缝制 on the page and joined
        // with 、 in the print.
        post("FrmTranRW.selectProcCode", "opera", "1", "checkBoxName", "TQ1", "checkBoxName", "TQ2");
        page = post("FrmTranRW.selectProduct", "submit", "search", "OrdNo_", "TOD1").body();
        assertTrue(page.contains("value=\"TWP2\""), page);
        // TWP1 comes in through the selection list and TWP2 through scanning, so the order gets
        // one line by each route.
        post("FrmTranRW.appendShopping", "checkName", "chkPartCode", "chkPartCode", "TWP1");
        get("FrmTranRW.scanQrcode?tbNo=" + tbNo + "&wpNo=TWP2");
        page = get("FrmTranRW.modify").body();
        assertTrue(page.contains("扫描完成！") && page.contains("测试裁剪,测试缝制") && page.contains("测试长裤"), page);
        get("FrmTranRW.scanQrcode?tbNo=" + tbNo + "&wpNo=TWP2");
        assertTrue(get("FrmTranRW.modify").body().contains("派工单 TWP2 已扫描"));

        // lines start at quantity 0, which may not be confirmed
        assertTrue(click(get("FrmTranRW.modify").body(), "生效").body().contains("序 1 返工数量不允许为0"));
        post("FrmTranRW.saveData", "saveTran", "1", "OutNum__1", "3", "OutNum__2", "2", "_itField", "It_");
        assertTrue(click(get("FrmTranRW.modify").body(), "生效").body().contains("单据生效成功！"));
        assertEquals("3", value("select Stock_+0 from t_proc_stock where DeptCode_=? and ProcCode_='TQ2' and PartCode_='TF1'", D1));

        // the daily report is made by TAppODToTB.Append of the daily report module
        // 生成报工单 is a form of the confirmed order's footer, with the process typed in
        page = get("FrmTranRW.modify").body();
        assertTrue(page.contains("<form method=\"post\" action=\"FrmTranRW.createOP\"><input type=\"hidden\" name=\"tbNo\" value=\""
                + tbNo + "\"/>制程：<input name=\"procCode\""), page);
        post("FrmTranRW.createOP", "tbNo", tbNo, "procCode", "TQ1");
        page = get("FrmTranRW.modify").body();
        assertTrue(page.contains("生成报工单完成"), page);

        // Printing goes through sendPrint first, which must redirect to FrmSendPrint before that
        // page is fetched for the file.
        assertTrue(location(get("FrmTranRW.sendPrint?service=SvrTranRW.download&tbNo=" + tbNo
                + "&status=1&printClassName=TRptTranRW")).endsWith("/FrmSendPrint"));
        // TRptTranRW writes the rework print (SvrTranRW.getPrintData) as a PDF
        HttpResponse<byte[]> pdf = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url("FrmSendPrint")))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        // The bytes are kept raw so that PdfReader can parse the PDF; only page 1 is searched.
        PdfReader reader = new PdfReader(pdf.body());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        // TM-1 is the ManageNo_ of order TOD1 in TfTestData, printed after the scanned dispatch
        // order TWP2.
        assertTrue(text.contains("返工单号：" + tbNo) && text.contains("测试裁剪、测试缝制") && text.contains("TWP2 TM-1")
                && text.contains("测试长裤"), text);
    }

    @Test
    public void unknownDispatchOrderIsRefused() throws Exception {
        String modify = location(get("FrmTranRW.appendHead?deptCode=" + D1));
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        // The refused scan answers with a redirect. The last path segment of its location is the
        // page requested next to read the message.
        String page = get(location(get("FrmTranRW.scanQrcode?tbNo=" + tbNo + "&wpNo=NOWP")).replaceAll(".*/", "")).body();
        assertTrue(page.contains("派工单 NOWP 不存在，请确认扫描是否有误"), page);
        // The refused scan added no line, so confirming this order meets the empty-order check.
        assertTrue(click(get("FrmTranRW.modify").body(), "生效").body().contains("单身记录为空，不允许确认单据！"));
    }
}
