/*
 * Tests the department work-in-process stock pages over HTTP after seeding current-month
 * department stock, process stock and one picking order for department RD1.
 * searchExportProcessStock checks the search row and totals, follows the page's export key to the
 * download, and opens the process stock and its detail. pastMonthProcessStockDetail follows a
 * detail link from an earlier month's search, then requests the current-month pages. importChecks
 * posts spreadsheets built by importSheet and checks the import's error messages, then the stock
 * and production order that a good import leaves. All tests share the database, and importChecks
 * adds departments and an option row of its own.
 */
package site.obvoro.manufacture.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 部门在制库存表: search with totals, export, process stock and its details; the import's own
 * checks (unknown department, no default warehouse) and an import into a department's stock.
 */
public class TSchDeptStockTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        MrData.insert();
        // Each row's Stock_ matches Init + In - Out - Scrap: 5 + 20 - 8 - 1 = 16 and 0 + 10 - 3 -
        // 0 = 7, so the search total is 23.
        sql("insert into DeptStock (CorpNo_,YM_,DeptCode_,PartCode_,Init_,InNum_,OutNum_,SrcapNum_,Stock_) values "
                + "('100001',date_format(curdate(),'%Y%m'),'RD1','RM1',5,20,8,1,16),"
                + "('100001',date_format(curdate(),'%Y%m'),'RD1','RM2',0,10,3,0,7)");
        sql("insert into BOMProcess (CorpNo_,Code_,Name_) values ('100001','TPC','测试制程')");
        // Process stock follows the same sum: 2 + 6 - 3 - 1 = 4.
        sql("insert into t_proc_stock (CorpNo_,YM_,DeptCode_,ProcCode_,PartCode_,InitStock_,InNum_,OutNum_,SrcapNum_,Stock_) "
                + "values ('100001',date_format(curdate(),'%Y%m'),'RD1','TPC','RM1',2,6,3,1,4)");
        // An effective picking order for RD1, dated today, on process TPC with Num_ 6. It is what
        // the process detail lists as an increase of 6.0.
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,Status_,Final_) values ('100001','BA','BADS1',curdate(),'RD1',1,1)");
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,ProductCode_,MakeNum_,ProcCode_,Final_,Num_) values "
                + "('100001','BADS1',1,'RM1','RM1',6,'TPC',1,6)");
    }

    @Test
    public void searchExportProcessStock() throws Exception {
        String page = post("TSchDeptStock", "submit", "search", "DeptCode_", "RD1").body();
        assertTrue(page.contains("测试材料一，M1</td><td>计划部</td><td>5</td><td>20</td><td>8</td><td>1</td><td><a href=\"TSchDeptStock.detail?ym="), page);
        assertTrue(page.contains("期末库存: <strong>23.0</strong>"), page);
        // The export link in the page is HTML-escaped (&amp;), so only the key is captured, and it
        // is sent back with a plain &.
        Matcher m = Pattern.compile("TSchDeptStock.export\\?service=TAppDeptStock.download&amp;exportKey=(\\w+)").matcher(page);
        assertTrue(m.find(), page);
        HttpResponse<String> xls = get("TSchDeptStock.export?service=TAppDeptStock.download&exportKey=" + m.group(1));
        // The download is recognised by its Excel content type alone; the file itself is not read.
        assertEquals("application/vnd.ms-excel;charset=utf-8", xls.headers().firstValue("Content-Type").orElse(""));

        page = get("TSchDeptStock.procStock?deptCode=RD1&partCode=RM1").body();
        assertTrue(page.contains("测试制程</td><td>测试材料一，M1</td><td>2</td><td>6</td><td>3</td><td>1</td><td><a href="), page);
        page = get("TSchDeptStock.procStockDetail?deptCode=RD1&procCode=TPC&partCode=RM1").body();
        assertTrue(page.contains("BADS1") && page.contains("本期增加: <strong>6.0</strong>"), page);
    }

    @Test
    public void pastMonthProcessStockDetail() throws Exception {
        sql("insert into t_proc_stock (CorpNo_,YM_,DeptCode_,ProcCode_,PartCode_,InNum_,Stock_) values "
                + "('100001','202401','RD1','TPC','RM2',3,3)");
        // The picking order is dated within the seeded month, so it shows in that month's process
        // detail.
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,Status_,Final_) values ('100001','BA','BADS2','2024-01-15','RD1',1,1)");
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,ProductCode_,MakeNum_,ProcCode_,Final_,Num_) values "
                + "('100001','BADS2',1,'RM2','RM2',3,'TPC',1,3)");
        String page = post("TSchDeptStock.procStock", "submit", "search", "YM_", "202401", "DeptCode_", "RD1").body();
        Matcher m = Pattern.compile("<a href=\"(TSchDeptStock.procStockDetail[^\"]*)\"").matcher(page);
        assertTrue(m.find(), page);
        // The href is HTML-escaped and must be unescaped before it is requested.
        page = get(m.group(1).replace("&amp;", "&")).body();
        assertTrue(page.contains("年月：202401") && page.contains("BADS2"), page);
        // the other cases search the current month
        String ym = new cn.cerc.db.core.FastDate().getYearMonth();
        // No assertions follow: these requests only exercise the current-month search and a detail
        // request that carries nothing but ym.
        post("TSchDeptStock.procStock", "submit", "search", "YM_", ym);
        get("TSchDeptStock.procStockDetail?ym=" + ym);
    }

    @Test
    public void importChecks() throws Exception {
        // The department check comes first, before any warehouse setting is looked at.
        assertTrue(importSheet("NODEPT").contains("部门代码不存在：NODEPT"));
        // the department exists, but no default warehouse is set for the adjustment
        assertTrue(importSheet("RD1").contains("在制库存调整默认盘点、领料仓别为空，请先到系统参数进行设置"));

        // 2 x RP1 counted in RD2: its BOM (2 x RM1 + 1 x RM2) comes into the department's stock
        sql("insert into dept (CorpNo_,Code_,Name_) values ('100001','RD2','调整部')");
        // This option, with an empty user code, supplies the default warehouse that the RD1 import
        // lacked. Inserting it after the RD1 check keeps that error reachable.
        sql("insert into options (CorpNo_,UserCode_,Code_,Value_) values ('100001','','DeptStockDefCWCode','仓库')");
        // Counting 2 of RP1 brings in 2 x 2 = 4 RM1 and 2 x 1 = 2 RM2, so the closing total is 6.
        assertTrue(importSheet("RD2").contains("导入完成！"));
        String page = post("TSchDeptStock", "submit", "search", "DeptCode_", "RD2").body();
        assertTrue(page.contains("测试材料一，M1</td><td>调整部</td><td>0</td><td>4</td>")
                && page.contains("期末库存: <strong>6.0</strong>"), page);

        // RP1 counted on two rows (2 + 3) in RD3: the production order makes 5, as the stock-in takes in
        sql("insert into dept (CorpNo_,Code_,Name_) values ('100001','RD3','复盘部')");
        // The extra row adds 3 to the first row's 2, and the single production order carries the
        // sum, 5.
        assertTrue(importSheet("RD3", 3).contains("导入完成！"));
        try (AppSession session = new AppSession()) {
            assertEquals(5, ParamQuery.open(new Handle(session), "select b.MakeNum_ from OrdH h inner join OrdB b on "
                    + "b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.TB_='MK' and h.DeptCode_=?", "RD3").getDouble("MakeNum_"));
        }
    }

    /**
     * Builds an .xls with a caption row and one row of 2 x RP1 for the department, plus one more
     * row per extra quantity. It posts the file as multipart form data with an importFile flag and
     * returns the response page.
     */
    private String importSheet(String deptCode, double... more) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (HSSFWorkbook book = new HSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            Row row = sheet.createRow(0);
            String[] captions = {"部门代码", "商品编号", "数量", "备注"};
            for (int i = 0; i < captions.length; i++)
                row.createCell(i).setCellValue(captions[i]);
            row = sheet.createRow(1);
            row.createCell(0).setCellValue(deptCode);
            row.createCell(1).setCellValue("RP1");
            row.createCell(2).setCellValue(2);
            for (double num : more) {
                // Each extra row goes just below the last one written.
                row = sheet.createRow(sheet.getLastRowNum() + 1);
                row.createCell(0).setCellValue(deptCode);
                row.createCell(1).setCellValue("RP1");
                row.createCell(2).setCellValue(num);
            }
            book.write(file);
        }
        // A fixed boundary; it must not appear inside the file bytes or the form parts.
        String boundary = "----i13";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each part's headers end with an empty line (\r\n\r\n) before its content.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"importFile\"\r\n\r\ntrue\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file.toByteArray());
        // The closing delimiter adds a trailing "--" after the boundary.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Takes the address of a plain page request and swaps the page name for the import action,
        // so host, port and prefix match the running program.
        String url = get("TSchDeptStock").uri().toString().replace("TSchDeptStock", "TSchDeptStock.importExcel");
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
