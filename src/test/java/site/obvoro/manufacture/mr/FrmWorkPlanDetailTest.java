/*
 * Drives the dispatch-detail pages over HTTP on one seeded sales order, WDOD1 with two lines, then
 * checks WorkPlan with direct queries. The single test runs in a fixed order: dispatching creates
 * the work order wk, and saving, splitting, the date change, both prints and the pick list all act
 * on it, so each step depends on the ones before. Messages are read by loading a page after each
 * action. PDFs are fetched with a separate HttpClient and turned into text for the checks.
 */
package site.obvoro.manufacture.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 派工明细查询: dispatch two not-yet-dispatched lines, search, save, split, export; 派工信息
 * of a work order; the code's own messages on mistakes.
 */
public class FrmWorkPlanDetailTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // insert ignore leaves existing department and part rows in place.
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','WDD','明细车间')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values "
                + "('100001','WDP1','明细件一','A','PCS'),('100001','WDP2','明细件二','B','PCS')");
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values ('100001','WDP1',1),('100001','WDP2',2)");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,ManageNo_,Status_,Final_,ToMK_,AppUser_) values "
                + "('100001','OD','WDOD1',curdate(),'C01','WDM',1,1,1,'')");
        // Both lines are fully planned (MakeNum_ equals Num_: 10 and 6) and carry ToMK_ 1 and
        // Final_ 1, which is what the not-yet-dispatched search is expected to list.
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,ToMK_,Final_) values "
                + "('100001','WDOD1',1,'WDP1','明细件一','A','PCS',10,10,1,1),('100001','WDOD1',2,'WDP2','明细件二','B','PCS',6,6,1,1)");
    }

    private static String pdf(String path) throws Exception {
        // The path is resolved against the URI of an empty get so the request reaches the same
        // server; newHttpClient sets no cookie handler, so no session cookie goes with it.
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(get("").uri().resolve(path).toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
        PdfReader reader = new PdfReader(response.body());
        StringBuilder text = new StringBuilder();
        // PdfReader numbers pages from 1, and the text of all pages is joined without separators.
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i));
        return text.toString();
    }

    /**
     * Loads path, then cuts the text between class="message"> (16 characters) and the next </div>;
     * returns an empty string when the page has no message.
     */
    private static String message(String path) throws Exception {
        String page = get(path).body();
        int i = page.indexOf("class=\"message\">");
        return i < 0 ? "" : page.substring(i + 16, page.indexOf("</div>", i));
    }

    @Test
    public void dispatchSearchSplitInfo() throws Exception {
        // Wide date bounds keep today's order inside the range, and this page is reused for the 派工
        // click.
        String page = post("FrmWorkPlanDetail.searchAllNotWork", "submit", "search", "TBNo_", "WDOD1", "AppUser_", "",
                "partClass", "", "TBDate_From", "2000-01-01", "TBDate_To", "2099-12-31").body();
        assertTrue(page.contains("明细件一，A") && page.contains("明细件二，B"), page);
        // With an empty deptCode the dispatch is refused, and the message shows on the next load.
        post("FrmWorkPlanDetail.appendAllNotWork", "items", "1`4`WDOD1", "deptCode", "", "tbDate", "2030-02-01");
        assertEquals("部门不允许为空！", message("FrmWorkPlanDetail.searchAllNotWork"));
        // 派工 of the ticked lines, the second with the 本次派工 typed in its row
        click(page, "派工", "items", "1`10.0`WDOD1", "items", "2`6.0`WDOD1", "WorkNum__2", "4", "deptCode", "WDD");
        assertEquals("生产订单派工成功！", message("FrmWorkPlanDetail.searchAllNotWork"));

        page = post("FrmWorkPlanDetail", "submit", "search", "TBNo_", "WDOD1", "TBDate_From", "2000-01-01",
                "TBDate_To", "2099-12-31").body();
        assertTrue(page.contains("明细件一") && page.contains("明细车间") && page.contains("FrmWorkPlanDetail.exportExcel"), page);
        String wk;
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            wk = ParamQuery.open(handle, "select TBNo_ from WorkPlan where CorpNo_=? and OrdNo_='WDOD1' and OrdIt_=1",
                    handle.getCorpNo()).getString("TBNo_");
            assertEquals(4, ParamQuery.open(handle, "select Num_ from WorkPlan where CorpNo_=? and OrdNo_='WDOD1' and OrdIt_=2",
                    handle.getCorpNo()).getDouble("Num_"));
        }
        // Row 1 gets the remark 夜班 and the unit price 2.5; after the split only the first row
        // keeps the remark, while both rows keep the price.
        assertTrue(click(page, "保存", "WPRemark_1", "夜班", "OriUP__1", "2.5").body().contains("保存成功"));

        // 拆单 of a row opens the split dialog; its 确认 splits the ticked work order
        assertTrue(page.contains("href=\"#splitWorkNo\">拆单</a>"), page);
        // Everything from the split dialog's div onward is passed, so its 确认 is the one pressed.
        String split = page.substring(page.indexOf("<div id='splitWorkNo'"));
        // Items here read work order`department`manage number. 11 is more than the 10 dispatched
        // and is refused, then 1 splits wk into 9 and 1.
        click(split, "确认", "items", wk + "`WDD`WDM", "workNum", "11");
        assertEquals("拆分数量 11.0 不允许大于 派工数量 10.0", message("FrmWorkPlanDetail"));
        click(split, "确认", "items", wk + "`WDD`WDM", "workNum", "1");
        String splitMessage = message("FrmWorkPlanDetail");
        assertTrue(splitMessage.startsWith("派工单已 " + wk + " 已拆分成新单 WK"), splitMessage);
        // 变更日期 opens the date dialog, typed in; its 确认 changes the ticked rows
        String date = page.substring(page.indexOf("<div id='updateWKDate'"));
        assertTrue(page.contains("href=\"#updateWKDate\">变更日期</a>")
                && !date.substring(0, date.indexOf("</div>")).contains("readonly"), date);
        click(date, "确认", "items", wk + "`WDD`WDM", "newWKDate", "2030-03-01");
        assertEquals("上线日期已变更", message("FrmWorkPlanDetail"));
        // 打印 prints the ticked work orders (OP04-L2), with the order's 管理编号, 品名规格, 单位 and the amount
        assertEquals("application/pdf", click(page, "打印", "items", wk + "`WDD`WDM").headers().firstValue("Content-Type")
                .orElse("").replaceAll(";.*", ""));
        String text = pdf("FrmWorkPlanDetail.batchPrint?tbNos=" + wk);
        // 9 is wk's quantity after the split, 2.5 its price and 22.5 = 9 x 2.5.
        assertTrue(text.contains("WDM 明细件一，A 9 PCS 2.5 22.5"), text);
        // 批次打印 hands the ticked work order, and no other, to the print centre
        click(page, "批次打印", "items", wk + "`WDD`WDM");
        String sent = get("FrmSendPrint").body();
        // The regex pulls the new work order number out of the split message, and that number must
        // be absent from the sent list.
        assertTrue(sent.contains("<td>" + wk + "</td>") && !sent.contains(splitMessage.replaceAll(".*新单 (WK\\w+).*", "$1")), sent);
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            DataSet ds = ParamQuery.open(handle, "select Num_,Remark_,OriUP_ from WorkPlan where CorpNo_=? and OrdNo_='WDOD1' "
                    + "and OrdIt_=1 order by TBNo_", handle.getCorpNo());
            // wk holds 9 with its remark and price; the split-off row holds 1, an empty remark and
            // the same 2.5.
            assertEquals("[9.0 夜班 2.5, 1.0  2.5]", ds.records().stream().map(r -> r.getDouble("Num_") + " " + r.getString("Remark_")
                    + " " + r.getDouble("OriUP_")).toList().toString());
        }

        // 生成领料单 of the ticked work order, for the department typed in its dialog (WDP1 is made of WDP2)
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('100001','BOM-WDP1','WDP1',1)");
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_) values ('100001','BOM-WDP1',1,'WDP2',2,1)");
        // The page is fetched again after the BOM rows exist, and its 确认 is sent with department
        // WDD.
        page = post("FrmWorkPlanDetail", "submit", "search", "TBNo_", "WDOD1").body();
        click(page, "确认", "items", wk + "`WDD`WDM", "deptCode", "WDD");
        assertTrue(message("FrmWorkPlanDetail").startsWith("生成领料单成功，领料单号为："));

        // The work order's own page, at the address its QR code carries (its 派工数量 is the order line's
        // dispatched total, PlanNum_)
        page = get("/100001/wpInfo?tbNo=" + wk).body();
        // The page shows 10 as 派工数量 although wk holds 9 after the split.
        assertTrue(page.contains("派工单号：" + wk) && page.contains("派工部门：明细车间") && page.contains("派工数量：10"), page);
        // A missing tbNo and an unknown number each get their own message.
        assertEquals("派工单号不允许为空！", message("wpInfo"));
        assertEquals("未找到派工单相关记录！", message("wpInfo?tbNo=WK0"));
    }
}
