/*
 * Tests the processing-quotation pages end to end through the HTTP helpers of TestProgram. start
 * seeds a dept, a process and three products in corp 100001, and clears dept QD7's quotations so
 * the check before confirming sees only this run's. appendHead walks the two selection steps and
 * returns the new number. The main test fills, prices, confirms and exports that quotation, then
 * uses its lines again to show that a second quotation of the same dept and process lists them.
 * The Excel helpers build a workbook in memory and post it as a multipart form. Many requests omit
 * tbNo and expect the quotation opened earlier, so the steps must run in this order.
 */
package site.obvoro.manufacture.cd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 加工报价单: add with lines, save, delete a line, import Excel, confirm (with the check of earlier
 * quotations), export; the code's own messages on mistakes.
 */
public class TFrmProcDeputeTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','QD7','报价测试部')");
        sql("insert ignore into BOMProcess (CorpNo_,Code_,Name_) values ('100001','QP7','测试制程')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_) values "
                + "('100001','QA1','测试件一','A','PCS',1),('100001','QA2','测试件二','B','PCS',0),"
                + "('100001','QA3','测试件三','C','PCS',2)");
        // quotations of an earlier run would be listed by the check before confirming
        sql("delete from ProcDeputeB where TBNo_ in (select TBNo_ from ProcDeputeH where DeptCode_='QD7')");
        sql("delete from ProcDeputeH where DeptCode_='QD7'");
    }

    /** appendStep1/2 and appendHead as the selection pages lead; returns the new number. */
    private String appendHead(String deptCode) throws Exception {
        // appendStep1 redirects to the dept selection and appendStep2 to the process selection,
        // which must offer QP7 before appendHead is requested.
        assertTrue(location(get("TFrmProcDepute.appendStep1")).endsWith("/SelectDeptInfo"));
        assertTrue(location(get("TFrmProcDepute.appendStep2?deptCode=" + deptCode)).endsWith("/SelectProcess"));
        assertTrue(get("SelectProcess").body().contains("TFrmProcDepute.appendHead?procCode=QP7"));
        String modify = location(get("TFrmProcDepute.appendHead?procCode=QP7"));
        // Everything after "tbNo=" is the number, so ".../TFrmProcDepute.modify?tbNo=CE…" gives
        // "CE…". A redirect without tbNo, as for a refused dept, comes back whole so the caller
        // can check where it went.
        return modify.contains("tbNo=") ? modify.substring(modify.indexOf("tbNo=") + 5) : modify;
    }

    @Test
    public void addSaveDeleteImportConfirmExport() throws Exception {
        String tbNo = appendHead("QD7");
        assertTrue(tbNo.startsWith("CE"), tbNo);
        assertTrue(get("TFrmProcDepute.modify?tbNo=" + tbNo).body().contains("报价测试部"));
        post("TFrmProcDepute.selectProduct", "partCode", "QA1", "partCode", "QA2", "partCode", "QA3");
        assertTrue(get("TFrmProcDepute.modify").body().contains("已添加商品至单据 " + tbNo));
        // the same product may not be added twice
        assertTrue(post("TFrmProcDepute.selectProduct", "partCode", "QA1").body().contains("【测试件一,A】的物料已在清单中"));

        // 生效 goes through the check (生效检测), which confirms at once with no earlier quotation to list; a line
        // priced 0 may not be confirmed
        click(get("TFrmProcDepute.modify").body(), "生效");
        assertTrue(get("TFrmProcDepute.modify").body().contains("单据生效失败，原因：序 2 单身价格为0，不允许生效！"));

        assertEquals("{\"result\":true,\"message\":\"删除成功！\"}", get("TFrmProcDepute.deleteBody?it=3").body());
        String page = post("TFrmProcDepute.modify", "opera", "save", "ManageNo_", "M-" + tbNo, "OriUP__2", "2.5").body();
        assertTrue(page.contains("加工报价单保存成功！") && page.contains("value=\"2.5\"") && !page.contains("测试件三"), page);
        // 复制 of a line adds a second line of its product, numbered after the last
        assertTrue(click(page, "复制").body().contains("保存成功！"));
        assertTrue(get("TFrmProcDepute.modify").body().contains("<tr><td>3</td><td>QA1</td>"));

        // Excel (.xls and .xlsx): an unknown product is refused, a known one gets its price
        assertTrue(importExcel("QX9", 1, false).contains("商品编号 QX9 不存在，请检查是否填写正确"));
        assertTrue(redirectTarget(importExcel("QA2", 3, true)).endsWith("TFrmProcDepute.modify"));
        assertTrue(get("TFrmProcDepute.modify").body().contains("name=\"OriUP__2\" value=\"3\""));

        // All prices are now nonzero and no earlier quotation of QD7 exists, so 生效 redirects
        // straight back to modify.
        assertTrue(location(click(get("TFrmProcDepute.modify").body(), "生效")).endsWith("TFrmProcDepute.modify"));
        page = get("TFrmProcDepute.modify").body();
        // Once confirmed, the page links 撤销 with status=0.
        assertTrue(page.contains("单据生效成功！") && page.contains("status=0\">撤销"), page);

        // a second quotation of the same dept and process lists the lines quoted before
        String second = appendHead("QD7");
        get("TFrmProcDepute.modify?tbNo=" + second);
        post("TFrmProcDepute.selectProduct", "partCode", "QA1");
        page = click(get("TFrmProcDepute.modify").body(), "生效").body();
        assertTrue(page.contains("<title>生效检测</title>") && page.contains(tbNo + "-1;" + tbNo + "-3"), page);
        // 生效 on the check page confirms in spite of the listed lines.
        click(page, "生效");
        assertTrue(get("TFrmProcDepute.modify").body().contains("单据生效成功！"));

        // (?s) lets the pattern span line breaks; the greedy leading .* keeps the last exportExcel
        // link if the page has several.
        String link = get("TFrmProcDepute.modify?tbNo=" + tbNo).body().replaceAll("(?s).*href=\"(TFrmProcDepute.exportExcel[^\"]*)\".*", "$1");
        // The href is HTML, so &amp; must become & before the link is requested.
        HttpResponse<String> export = get(link.replace("&amp;", "&"));
        assertTrue(export.headers().firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));
    }

    @Test
    public void unknownDepartmentIsRefused() throws Exception {
        // appendStep2 accepts QX9 and leads to SelectProcess as usual; only appendHead refuses the
        // dept, redirecting to the list page instead of modify.
        assertTrue(appendHead("QX9").endsWith("/TFrmProcDepute"));
        assertTrue(get("TFrmProcDepute").body().contains("部门名称不存在，请检查您的输入或退出系统再试一次！"));
    }

    /** Posts an Excel file (.xls or .xlsx) with one line (商品编号, 单价) as the import page's form does. */
    private static HttpResponse<String> importExcelResponse(String partCode, double oriUP, boolean xlsx) throws Exception {
        // The workbook is written into memory; try-with-resources closes it after write.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // xlsx picks XSSF (.xlsx), otherwise HSSF (.xls); the file name's extension below follows
        // the same flag.
        try (Workbook book = xlsx ? new XSSFWorkbook() : new HSSFWorkbook()) {
            Sheet sheet = book.createSheet("data");
            // Row 0 holds the headers and row 1 one product, with the price as a numeric cell.
            sheet.createRow(0).createCell(0).setCellValue("商品编号");
            sheet.getRow(0).createCell(1).setCellValue("单价");
            sheet.createRow(1).createCell(0).setCellValue(partCode);
            sheet.getRow(1).createCell(1).setCellValue(oriUP);
            book.write(file);
        }
        // Parts are opened by "--" plus the boundary and the body is closed by "--" plus the
        // boundary plus "--", so the boundary must not occur inside the file bytes.
        String boundary = "----i8";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The first part is the field importFile=true; the second is file1 named a.xls or a.xlsx,
        // declared as ms-excel for both kinds.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"importFile\"\r\n\r\ntrue\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.xls" + (xlsx ? "x" : "") + "\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file.toByteArray());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The URL comes from the URI of a prior GET, so it is the absolute address the helper
        // resolved for importExcel.
        String url = get("TFrmProcDepute.importExcel").uri().toString();
        // A new JDK client with default settings does not follow redirects, so a 302 stays visible
        // to importExcel.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String importExcel(String partCode, double oriUP, boolean xlsx) throws Exception {
        HttpResponse<String> response = importExcelResponse(partCode, oriUP, xlsx);
        // A 302 becomes "redirect:" plus its Location, anything else the body, so one string
        // carries either outcome.
        return response.statusCode() == 302 ? "redirect:" + location(response) : response.body();
    }

    private static String redirectTarget(String result) {
        // "redirect:" has 9 characters; any other text gives "", which fails the endsWith checks.
        return result.startsWith("redirect:") ? result.substring(9) : "";
    }
}
