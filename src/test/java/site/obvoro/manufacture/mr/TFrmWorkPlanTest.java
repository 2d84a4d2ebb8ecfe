package site.obvoro.manufacture.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 派工计划: dispatch two lines of a scheduled order from its page, change, save, import the rest,
 * delete, and print the work orders; the code's own messages on mistakes, and the program's log of an error.
 */
public class TFrmWorkPlanTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','WPD1','派工一线'),('100001','WPD2','派工二线')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values "
                + "('100001','WPP1','派工件一','A','PCS'),('100001','WPP2','派工件二','B','PCS')");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,ManageNo_,Status_,Final_,ToMK_) values "
                + "('100001','OD','WPOD1',curdate(),'C01','WPM',1,1,1)");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,ToMK_,Final_) values "
                + "('100001','WPOD1',1,'WPP1','派工件一','A','PCS',10,10,1,1),('100001','WPOD1',2,'WPP2','派工件二','B','PCS',6,6,1,1)");
    }

    /**
     * The text of the page's message box: it starts after the 16 characters of class="message">
     * and ends at the next </div>. Empty when the page shows no message.
     */
    private static String message(String path) throws Exception {
        String page = get(path).body();
        int i = page.indexOf("class=\"message\">");
        return i < 0 ? "" : page.substring(i + 16, page.indexOf("</div>", i));
    }

    /**
     * Opens its own session on each call, so the rows are those in the database at that moment.
     * Ordered by number, the first row is the first plan made.
     */
    private static DataSet plans() {
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            return ParamQuery.open(handle, "select TBNo_,OrdIt_,Num_,DeptCode_,Remark_ from WorkPlan where CorpNo_=? "
                    + "and OrdNo_='WPOD1' order by TBNo_", handle.getCorpNo());
        }
    }

    /**
     * Reads the response as raw bytes and extracts only the first page, so a check sees only the
     * first work order printed.
     */
    private static String pdfText(String path) throws Exception {
        byte[] pdf = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestProgram.url(path))).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        return PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
    }

    @Test
    public void dispatchChangePrint() throws Exception {
        // The wide date range finds the order dated today, whatever the date.
        String list = post("TFrmWorkPlan", "submit", "search", "TBNo_", "WPOD1", "Process_", "3", "ToWK_", "0",
                "TBDate_From", "2000-01-01", "TBDate_To", "2099-12-31").body();
        assertTrue(list.contains("WPOD1") && list.contains("href=\"#selectDept\">批次派工</a>"), list);
        get("TFrmWorkPlan.modifyWork?tbNo=WPOD1");
        String page = get("TFrmWorkPlan.searchMake?tbNo=WPOD1").body();
        assertTrue(page.contains("派工件二，B"));
        // Each item is the line number and the quantity, joined by a backquote.
        post("TFrmWorkPlan.appendWorkPlan", "items", "1`x", "deptCode", "WPD1", "tbDate", "2030-01-01");
        assertEquals("单序 1 派工数量 x 不是数字，请输入数字!", message("TFrmWorkPlan.searchMake"));
        // 导入 of the ticked lines, the first with the 本次派工 typed in its row
        click(page, "导入", "items", "1`10.000000", "WorkNum__1", "4", "items", "2`6.000000", "deptCode", "WPD1");
        assertEquals("生产订单导入成功！", message("TFrmWorkPlan.modifyWork"));
        DataSet ds = plans();
        // Both ticked lines became plans, and the first took the 4 typed in its row rather than
        // the 10 in its item. So the refused "x" before it wrote nothing.
        assertEquals(2, ds.size());
        assertEquals(4, ds.getDouble("Num_"));
        String wk1 = ds.getString("TBNo_");

        assertTrue(get("TFrmWorkPlan.updateWorkNum?tbNo=" + wk1).body().contains("派工一线"));
        assertTrue(post("TFrmWorkPlan.updateWorkNum", "opera", "modify", "Num_", "3", "DeptCode_", "WPD2").body().contains("保存成功!"));
        page = get("TFrmWorkPlan.modifyWork").body();
        // 整单导入 opens its dialog, where the line is typed in as the code that importMake reads
        assertTrue(page.contains("href=\"#selectDept\">整单导入</a>") && page.contains("<input name=\"makeDeptCode\" id='lineName'")
                && page.contains("href=\"#createBA\">生成领料单</a>"), page);
        // 保存 posts the remarks typed in the rows (a row without one shows its remark line too)
        assertTrue(click(page, "保存", "WPRemark_1", "加急").body().contains("保存成功"));
        // The same page posted again without typing anything.
        assertTrue(click(page, "保存").body().contains("未做任何改动，拒绝处理"));

        // the whole-order import needs a line to dispatch to
        post("TFrmWorkPlan.importMake", "makeDeptCode", "", "tbDate", "2030-01-02");
        assertEquals("派工线别不允许为空！", message("TFrmWorkPlan.modifyWork"));
        ds = plans();
        // The refused import left the first plan as saved above: 3 on WPD2, with the remark typed
        // in row 1.
        assertEquals("3.0 WPD2 加急", ds.getDouble("Num_") + " " + ds.getString("DeptCode_") + " " + ds.getString("Remark_"));

        // The printed order shows the line it was moved to, not the one it was first dispatched
        // to.
        String text = pdfText("FrmWorkPlanReport.exportPdf_WP_QRCode?tbNos=" + wk1);
        assertTrue(text.contains("派工单号：" + wk1) && text.contains("派工二线") && !text.contains("派工一线"), text);
        // a failed lookup prints its message and stops: no error follows the sent PDF in the program's log
        // (nor, when it comes before a good number, a second PDF begun on the closed response)
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush, and UTF-8 on both sides, so everything written before the check can be read
        // back as text.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        String mixed;
        try {
            text = pdfText("FrmWorkPlanReport.exportPdf_WP_QRCode?tbNos=");
            mixed = pdfText("FrmWorkPlanReport.exportPdf_WP_QRCode?tbNos=," + wk1);
            // Gives the program time to log anything it writes after the response is sent.
            Thread.sleep(1500);
        } finally {
            // Restored in finally, so a failed request leaves System.err as it was for the other
            // tests.
            System.setErr(err);
        }
        String logged = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("派工单号不允许为空！") && mixed.contains("派工单号不允许为空！")
                && !logged.contains("FrmWorkPlanReport.exportPdf_WP_QRCode"), text + mixed + logged);

        post("TFrmWorkPlan.deleteWork", "pass", "false");
        assertEquals("请选择要删除的商品！", message("TFrmWorkPlan.modifyWork"));
        post("TFrmWorkPlan.deleteWork", "items", wk1);
        assertEquals("删除成功！", message("TFrmWorkPlan.modifyWork"));
        assertEquals(1, plans().size());

        // 批次派工's 确认 dispatches the ticked orders to the line typed in (here the part has no BOM)
        click(list, "确认", "items", "WPOD1", "makeDeptCode", "WPD1");
        assertTrue(message("TFrmWorkPlan").startsWith("单号 WPOD1 产品 【派工件一，A】 BOM表不存在"), message("TFrmWorkPlan"));
        // 生成领料单 of the ticked work order, from its dialog (WPP2 is made of WPP1)
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('100001','BOM-WPP2','WPP2',1)");
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_) values ('100001','BOM-WPP2',1,'WPP1',2,1)");
        // The plan left after the delete is of WPP2, the part that now has a BOM.
        click(get("TFrmWorkPlan.modifyWork").body(), "确认", "items", plans().getString("TBNo_"));
        assertTrue(message("TFrmWorkPlan.modifyWork").startsWith("生成领料单成功，领料单号为：<a"));
    }
}
