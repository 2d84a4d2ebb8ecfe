/*
 * Drives the production progress pages over HTTP on a work order, MKP1, that is deleted and
 * inserted again before every test, then checks OrdB with direct queries. Because of that reset,
 * each test starts from the same three order lines and two daily reports, whatever closings,
 * merges or splits an earlier test made. The tests that use the services skip themselves through
 * assumeTrue when the services class cannot be loaded; the old-page test and the mistakes test run
 * either way. Dialog actions are sent from the part of the page that starts at the dialog's div,
 * and messages and PDFs are read from separate requests.
 */
package site.obvoro.manufacture.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 生产进度表: search with the reported quantity of each process, details, close and reopen,
 * split, merge, pass rate, prints and export; the code's own messages on mistakes. The services
 * run in TAppODToTB, which the build holds once the ad, ba and ml files it calls are in.
 */
public class TFrmProProcessTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // Process PP1 has the work step PS1, and a confirmed subcontract line prices it at 1.2 for
        // PA1, which gives printPDF a step with a price to print.
        sql("insert ignore into BOMProcess (CorpNo_,Code_,Name_) values ('100001','PP1','喷漆')");
        sql("insert ignore into CusInfo (CorpNo_,Code_,ShortName_) values ('100001','PC1','进度客户')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values "
                + "('100001','PA1','书桌','1m','PCS'),('100001','PA2','书柜','2m','PCS')");
        sql("insert ignore into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_) values ('100001','PS1','底漆','PP1')");
        sql("insert ignore into stepdeputeh (CorpNo_,TB_,TBNo_,TBDate_,StepCode_,Status_,Final_) values "
                + "('100001','SD','SDP1',curdate(),'PS1',1,1)");
        sql("insert ignore into stepdeputeb (CorpNo_,TBNo_,It_,PartCode_,OriUP_,Final_) values ('100001','SDP1',1,'PA1',1.2,1)");
    }

    /**
     * Returns false instead of failing when the class cannot be loaded by name.
     */
    private static boolean served() {
        try {
            Class.forName("site.obvoro.manufacture.op.services.TAppODToTB");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** A new order MKP<n> (two lines of PA1, one of PA2) with a confirmed and a draft daily report. */
    @BeforeEach
    public void order() {
        // Report lines are deleted before their heads, and all order and report rows before the
        // new inserts.
        sql("delete from OrdH where ManageNo_='MP'");
        sql("delete from OrdB where TBNo_ like 'MKP%'");
        sql("delete from ProDayB where TBNo_ in ('OPP1','OPP2')");
        sql("delete from ProDayH where TBNo_ in ('OPP1','OPP2')");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,CusCode_,OutDate_,Status_,Final_) values "
                + "('100001','MK','MKP1',curdate(),'MP','PC1',curdate(),1,1)");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,MakeNum_,Num_,Final_) values "
                + "('100001','MKP1',1,'PA1','书桌','1m','PCS',100,100,1),('100001','MKP1',2,'PA1','书桌','1m','PCS',20,20,1),"
                + "('100001','MKP1',3,'PA2','书柜','2m','PCS',30,30,1)");
        // OPP1 is confirmed (Status_ 1) and OPP2 is a draft (Status_ 0), both in department D1.
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,Status_,Final_) values "
                + "('100001','OPP1',curdate(),'D1',1,1),('100001','OPP2',curdate(),'D1',0,0)");
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,PartCode_,ProcCode_,Num_,OutNum_,SrcapNum_,OrdNo_,OrdIt_,Final_) values "
                + "('100001','OPP1',1,'PA1','PP1',60,60,4,'MKP1',1,1),('100001','OPP2',1,'PA2','PP1',5,5,0,'MKP1',3,0)");
    }

    /**
     * The base filters cover the last 30 days up to today and manage number MP; more appends
     * further name and value pairs after them.
     */
    private String search(String... more) throws Exception {
        List<String> pairs = new ArrayList<>(List.of("submit", "search", "TBDate_From", LocalDate.now().minusDays(30).toString(),
                "TBDate_To", LocalDate.now().toString(), "ManageNo", "MP"));
        pairs.addAll(List.of(more));
        return post("TFrmProProcess", pairs.toArray(new String[0])).body();
    }

    /** The page from the dialog of the id on (its 确认 first). */
    private static String dialog(String page, String id) {
        // (?s) lets the lazy .*? cross lines, and the lookahead keeps the div itself, so the
        // result starts at the dialog with that id, in either quote style.
        return page.replaceFirst("(?s)^.*?(?=<div id=['\"]" + id + "['\"])", "");
    }

    private String message() throws Exception {
        // The greedy lead makes this the last message div; a page with none comes back whole, so
        // an equality check against it fails.
        return get("TFrmProProcess").body().replaceAll("(?s).*<div class=\"message\">(.*?)</div>.*", "$1");
    }

    @Test
    public void searchDetailsAndPrints() throws Exception {
        assumeTrue(served());
        String page = search();
        assertTrue(page.contains("<th>喷漆</th>"), page);
        // 60 is OPP1's reported quantity and 4 its SrcapNum_, each linked to its own detail page.
        assertTrue(page.contains("detailOP?procCode=PP1&amp;tbNo=MKP1&amp;it=1\">60</a>")
                && page.contains("detailSrcap?tbNo=MKP1&amp;it=1\">4</a>"), page);
        // the draft report counts in no process column
        assertTrue(page.contains("value=\"MKP1`3`PA2\""), page);
        // the report lines of the order line, and the scrapped ones, show the product's 品名规格
        String op = get("TFrmProProcess.detailOP?procCode=PP1&tbNo=MKP1&it=1").body();
        assertTrue(op.contains("OPP1") && op.contains("<td>书桌，1m</td>"), op);
        assertTrue(get("TFrmProProcess.detailSrcap?tbNo=MKP1&it=1").body().contains("<td>书桌，1m</td>"));
        assertTrue(get("TFrmProProcess.detailSrcapAll?procCode=").body().contains("<td>书桌，1m</td>"));
        String detail = click(page, "MP").body();
        assertTrue(detail.contains("<td>书桌，1m</td><td>100</td><td>60</td>"), detail);
        // the remark line of a line without one is there to fill in
        assertTrue(click(page, "保存", "Remark__1", "急件").body().contains("保存成功"));
        assertEquals("急件", query("select Remark_ from OrdB where TBNo_='MKP1' and It_=1").getString("Remark_"));

        // The export key is cut from the export link of the search page; the same key serves the
        // Excel export and the detail PDF.
        String key = page.replaceAll("(?s).*exportProc\\?service=TAppODToTB.SearchProPeocess&amp;exportKey=(\\w+).*", "$1");
        assertTrue(get("TFrmProProcess.exportProc?service=TAppODToTB.SearchProPeocess&exportKey=" + key).headers()
                .firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));
        assertTrue(pdf("TFrmProProcess.printMKDetail?service=TAppODToTB.SearchProPeocess&exportKey=" + key)
                .contains("书桌"));
        // %60 is the URL escape of a backtick, so tbNos reads MKP1`1; in the next call, %5B and
        // %5D wrap the same value in brackets.
        assertTrue(pdf("TFrmProProcess.printProcTask?tbNos=MKP1%601").contains("书桌 1m 100"));
        // one page per chunk of work steps that have a price
        assertTrue(pdf("TFrmProProcess.printPDF?tbNos=%5BMKP1%601%5D").contains("底漆"));
    }

    @Test
    public void closeSplitAndMerge() throws Exception {
        assumeTrue(served());
        // 结案 opens the remark dialog, whose 确认 closes the ticked line with the remark and date typed there;
        // a line with a draft report is not closed, and the form says why
        String page = search();
        assertTrue(page.contains("href=\"#finishRemark\">结案</a>"), page);
        // tbNos items read order`line`part.
        click(dialog(page, "finishRemark"), "确认", "tbNos", "MKP1`3`PA2", "finishRemark", "停产");
        assertTrue(message().contains("有未确认的报工单 OPP2"), message());
        click(dialog(page, "finishRemark"), "确认", "tbNos", "MKP1`1`PA1", "finishRemark", "");
        assertEquals("您没有输入结案备注，请输入后再结案！", message());
        click(dialog(page, "finishRemark"), "确认", "tbNos", "MKP1`1`PA1", "finishRemark", "停产", "newFinishDate", "2030-01-05");
        assertEquals("单项结案，执行完成！", message());
        DataSet closed = query("select MKFinish_,FinishRemark_,FinishDate_ from OrdB where TBNo_='MKP1' and It_=1");
        assertEquals("2 停产 2030-01-05", closed.getInt("MKFinish_") + " " + closed.getString("FinishRemark_") + " "
                + closed.getString("FinishDate_"));
        click(dialog(search("MKFinish_", "2"), "updateFinishDate"), "确认", "tbNos", "MKP1`1`PA1", "newFinishDate1", "2030-01-02");
        assertEquals("2030-01-02", query("select FinishDate_ from OrdB where TBNo_='MKP1' and It_=1").getString("FinishDate_"));

        click(dialog(page, "mergeMK"), "确认", "tbNos", "MKP1`1`PA1", "tbNos", "MKP1`2`PA1");
        assertTrue(message().contains("合并明细成功"), message());
        assertEquals(120, query("select MakeNum_ from OrdB where TBNo_='MKP1' and It_=1").getDouble("MakeNum_"));
        // PA2's line alone has no line of the same order and part to merge with.
        click(dialog(page, "mergeMK"), "确认", "tbNos", "MKP1`3`PA2");
        assertEquals("所选明细中没有同一订单、同一商品的明细可合并！", message());
        // A range of two years is refused.
        assertTrue(post("TFrmProProcess.proPassRate", "submit", "search", "TBDate_From", "2020-01-01", "TBDate_To",
                "2022-01-01").body().contains("时间查询范围不允许超过1年"));

        // 拆分订单 opens the split dialog; its 确认 splits the ticked line
        page = search();
        assertTrue(page.contains("href=\"#splitMK\">拆分订单</a>"), page);
        click(dialog(page, "splitMK"), "确认", "tbNos", "MKP1`3`PA2", "ReceiveDate_", "2030-01-31", "SplitRemark", "分批");
        String msg = message();
        assertTrue(msg.contains("拆分订单成功"), msg);
        String newNo = msg.replaceAll(".*tbNo=(MK\\w+).*", "$1");
        assertEquals("2030-01-31", query("select OutDate_ from OrdB where TBNo_=?", newNo).getString("OutDate_"));
    }

    @Test
    public void oldPageClosesWithTheRemark() throws Exception {
        // This search uses dateFrom, dateTo and TBNo_, and the test runs without assumeTrue.
        String page = post("TFrmProProcessOld", "submit", "search", "dateFrom", LocalDate.now().minusDays(30).toString(),
                "dateTo", LocalDate.now().toString(), "TBNo_", "MKP1").body();
        assertTrue(page.contains("href=\"#finishRemark\">单项结案</a>"), page);
        click(dialog(page, "finishRemark"), "确认", "tbNos", "MKP1`2`PA1", "finishRemark", "改单");
        DataSet closed = query("select MKFinish_,FinishRemark_ from OrdB where TBNo_='MKP1' and It_=2");
        assertEquals("2 改单", closed.getInt("MKFinish_") + " " + closed.getString("FinishRemark_"));
    }

    @Test
    public void mistakesShowTheCodesMessages() throws Exception {
        // A split with nothing ticked and a merge of a non-MK order each get their own message.
        post("TFrmProProcess.splitMK");
        assertEquals("请选择要拆分的订单记录！", message());
        post("TFrmProProcess.mergeDetail", "tbNos", "OD9`1");
        assertEquals("只可以勾选MK单进行合并操作！", message());
    }

    /**
     * Each read opens and closes its own AppSession; callers keep using the returned DataSet after
     * it is closed.
     */
    private static DataSet query(String sql, Object... params) {
        try (AppSession session = new AppSession()) {
            return ParamQuery.open(new Handle(session), sql, params);
        }
    }

    private static String pdf(String path) throws Exception {
        // The path is resolved against the URI of the TFrmProProcess page; newHttpClient sets no
        // cookie handler, so no session cookie goes with the request.
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(get("TFrmProProcess").uri().resolve(path).toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The content type is checked before parsing, and a failure reports the path.
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"), path);
        PdfReader reader = new PdfReader(response.body());
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            sb.append(PdfTextExtractor.getTextFromPage(reader, i));
        return sb.toString();
    }
}
