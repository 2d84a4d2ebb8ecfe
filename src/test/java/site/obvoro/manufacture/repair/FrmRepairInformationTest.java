/*
 * Runs the rework handover and settlement form through the running test server. Setup seeds a part
 * and two workers. The single test adds a record under a fresh number and refuses a duplicate. It
 * refuses confirmation without a reason, then saves the head and two lines, confirms, checks both
 * PDF exports and finds the record by search. pdfText fetches a PDF with a plain HTTP client and
 * returns its pages' text joined by newlines.
 */
package site.obvoro.manufacture.repair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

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
 * 返工返修交接结算表: add with two lines, save, confirm, both PDFs; the code's own messages on
 * mistakes.
 */
public class FrmRepairInformationTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('100001','TR1','测试外套','XL','PCS')");
        sql("insert ignore into p_hr (CorpNo_,Code_,Name_) values ('100001','TE1','测试张工'),('100001','TE2','测试李工')");
    }

    /**
     * Fetches the path as raw bytes and requires the content type application/pdf, with anything
     * after ';' cut off.
     */
    private String pdfText(String path) throws Exception {
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                TestProgram.url(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse("").replaceAll(";.*", ""));
        PdfReader reader = new PdfReader(response.body());
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        return text.toString();
    }

    @Test
    public void addLinesConfirmPrint() throws Exception {
        // Keeps the last 8 digits of the millisecond clock so each run gets a new number; a clock
        // ending in 12345678 gives T12345678.
        String reNo = "T" + System.currentTimeMillis() % 100000000;
        // append answers with a redirect to modify for the new number.
        String modify = location(post("FrmRepairInformation.append", "submit", "search", "re_no_", reNo,
                "part_code_", "TR1", "num_", "5", "material_cost_", "100", "freight_cost_", "10"));
        assertTrue(modify.endsWith("FrmRepairInformation.modify?reNo=" + reNo), modify);
        get("FrmRepairInformation.modify?reNo=" + reNo);
        get("FrmRepairInformation.appendBody");
        get("FrmRepairInformation.appendBody");
        // Appending the same number again is refused with a message naming that number.
        assertTrue(post("FrmRepairInformation.append", "submit", "search", "re_no_", reNo, "part_code_", "TR1")
                .body().contains("返修单号 " + reNo + " 已存在"));

        // no reason given yet: it may not be confirmed
        assertTrue(location(click(get("FrmRepairInformation.modify").body(), "生效")).endsWith("FrmRepairInformation.modify"));
        assertTrue(get("FrmRepairInformation.modify").body().contains("返修原因不能为空"));

        String saved = post("FrmRepairInformation.saveData", "saveTran", "1", "_itField", "it_", "old_re_no_", reNo,
                "re_no_", reNo, "tb_date_", "2024-01-18", "part_code_", "TR1", "num_", "5", "material_cost_", "100",
                "freight_cost_", "10", "remark_", "开线返修", "work_name__1", "熨烫", "operator__1", "TE1", "num__1", "5",
                "amount__1", "30", "assignee__1", "TE2", "work_name__2", "复检", "operator__2", "TE2", "amount__2", "20").body();
        assertTrue(saved.contains("保存成功！"), saved);
        String page = get("FrmRepairInformation.modify").body();
        // 160 equals material 100 plus freight 10 plus the line amounts 30 and 20.
        assertTrue(page.contains("value=\"160\"") && page.contains("测试张工"), page);

        click(get("FrmRepairInformation.modify").body(), "生效");
        assertTrue(get("FrmRepairInformation.modify").body().contains("单据生效成功"));

        String a4 = pdfText("FrmRepairInformation.exportPdf?reNo=" + reNo);
        // The A4 layout prints its title, a head line with number, part, quantity, size and 160,
        // and the 复检 line with its figures.
        assertTrue(a4.contains("计时单交接结算表") && a4.contains(reNo + " 测试外套 5 XL 160") && a4.contains("复检 0 0 20 100 10 20"), a4);
        String l3 = pdfText("FrmRepairInformation.exportPdf_L3?reNo=" + reNo);
        assertTrue(l3.contains(reNo) && l3.contains("熨烫"), l3);
        // An unknown number still returns a PDF, carrying the screen's not-found message.
        assertTrue(pdfText("FrmRepairInformation.exportPdf?reNo=NONE").contains("找不到返工单号：NONE"));

        // The list search by number must show the saved reason.
        page = post("FrmRepairInformation", "submit", "search", "re_no_", reNo).body();
        assertTrue(page.contains("开线返修"), page);
    }
}
