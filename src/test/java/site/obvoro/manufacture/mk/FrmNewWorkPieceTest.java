/*
 * Drives the new piece-entry pages as one session. appendHead creates a draft sheet from the
 * checked order lines and redirects to modify with its tbNo. Later calls to modify without a tbNo
 * act on the sheet opened last. The main test adds and deletes a line, saves quantities and
 * prices, updates prices, assigns workers with hours and coefficients, confirms the sheet, and
 * then checks the search, detail and worker statistics with their exports. Setup marks ODK1 and
 * its lines as final and ToMK_ 1 so they can be picked, and it empties the three workpiece tables
 * for corp 100001.
 */
package site.obvoro.manufacture.mk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.FastDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 员工计件录入(新): add a sheet from order lines, lines, prices, workers, confirm, the worker and detail
 * statistics and their exports; the code's own messages on mistakes.
 */
public class FrmNewWorkPieceTest {
    private static final String today = new FastDate().getDate();

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        PieceData.insert();
        sql("insert ignore into OrdH (CorpNo_,TBNo_,TBDate_,TB_,Status_,Final_,ToMK_) values ('100001','ODK1',curdate(),'OD',1,1,1)");
        sql("update OrdB set Final_=1,ToMK_=1 where CorpNo_='100001' and TBNo_='ODK1'");
        // Clears the heads, lines and worker rows of earlier sheets so they cannot show up in the
        // lists and statistics asserted below.
        for (String table : new String[]{"workpieceh", "workpieceb", "workpiecehr"})
            sql("delete from " + table + " where CorpNo_='100001'");
    }

    /**
     * Takes the first href beginning with link + "?", unescapes &amp;, fetches it and checks for
     * an Excel content type. If the link is absent, substring throws.
     */
    private static boolean excel(String page, String link) throws Exception {
        String url = page.substring(page.indexOf(link + "?"), page.indexOf("\">", page.indexOf(link + "?")));
        return get(url.replace("&amp;", "&")).headers().firstValue("Content-Type").orElse("")
                .startsWith("application/vnd.ms-excel");
    }

    @Test
    public void addLinesWorkersConfirmAndStatistics() throws Exception {
        assertTrue(get("FrmNewWorkPiece.appendStep1").body().contains("选择订单"));
        // Each checked value joins order number, line and part with backquotes, and the first also
        // carries KC1. The redirect location holds the new sheet's tbNo.
        String modify = location(post("FrmNewWorkPiece.appendHead", "checkBoxName", "ODK1`1`KP1`KC1",
                "checkBoxName", "ODK1`2`KP2"));
        // Keeps everything after "tbNo=", so it relies on tbNo being the last parameter of the
        // location.
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        String page = get("FrmNewWorkPiece.modify?tbNo=" + tbNo).body();
        assertTrue(page.contains("修改员工计件") && page.contains("计件螺丝，M4") && page.contains("计件垫片，8mm"), page);

        page = post("FrmNewWorkPiece.selectProduct", "submit", "search", "TBNo_", "ODK1").body();
        assertTrue(click(page, "添加", "chkPartCode", "ODK1`1`KP1`KC1").body().contains("添加成功！"));
        assertTrue(post("FrmNewWorkPiece.deleteBody", "it", "3").body().contains("删除成功！"));
        // 保存 posts the head form and its line inputs; the page shows what saveData returns
        page = post("FrmNewWorkPiece.saveData", "saveTran", "1", "Remark_", "早班", "Num__1", "10", "OriUP__1", "0.5",
                "StepCode__1", "KS1", "Num__2", "4", "OriUP__2", "0", "StepCode__2", "KS2").body();
        assertTrue(page.contains("<div class=\"message\">保存成功！</div>"), page);
        get("FrmNewWorkPiece.updateOriUP?tbNo=" + tbNo);
        page = get("FrmNewWorkPiece.modify").body();
        // the draft's lines are inputs of the head form (the page's grid is bound to it)
        assertTrue(page.contains("工价更新完成！") && page.contains("value=\"0.2\"") && page.contains(">5.8<"), page);

        assertTrue(get("FrmNewWorkPiece.selectHR").body().contains("计件甲"));
        // KH3 is the only worker at this point, so clicking 删除 in the list removes KH3 before KH1
        // and KH2 are added.
        post("FrmNewWorkPiece.appendHR", "checkBoxName", "KH3");
        assertTrue(click(get("FrmNewWorkPiece.hrList").body(), "删除").body().contains("删除成功！"));
        assertTrue(location(post("FrmNewWorkPiece.appendHR", "checkBoxName", "KH1", "checkBoxName", "KH2"))
                .endsWith("FrmNewWorkPiece.hrList"));
        assertTrue(get("FrmNewWorkPiece.hrList").body().contains("添加成功！"));
        // KH1 works 8 hours at coefficient 1.5, giving 12 coefficient hours. KH2 works 8 hours at
        // 1, giving 8. The sheet's total is 20.
        assertTrue(post("FrmNewWorkPiece.saveHR", "data", "{\"body\":[{\"It_\":1,\"HCode_\":\"KH1\",\"WorkHour_\":8,"
                + "\"Coefficient_\":1.5},{\"It_\":2,\"HCode_\":\"KH2\",\"WorkHour_\":8,\"Coefficient_\":1}]}").body()
                .contains("保存成功！"));

        // 生效 confirms the sheet. The confirmed page then offers the 确认 dialog used next.
        page = click(get("FrmNewWorkPiece.modify").body(), "生效").body();
        assertTrue(page.contains("员工计件生效成功！") && page.contains("查看员工计件"), page);
        // 生成报工单: the ticked lines and the dialog's choices (its department, no date)
        click(page, "确认", "checkBoxName", "1", "DeptCode", "KD1");
        // The dialog was posted without a date, so its refusal appears on the next modify page.
        assertTrue(get("FrmNewWorkPiece.modify").body().contains("报工日期不允许为空！"));
        // Status -1 asks to void the sheet, which is refused because the sheet is already
        // confirmed.
        assertTrue(post("FrmNewWorkPiece.modify", "status", "-1").body()
                .contains("员工计件作废失败，原因：您不可以直接作废已生效的单据！"));
        page = post("FrmNewWorkPiece", "submit", "search", "TBNo_", tbNo, "DateFrom_", today, "DateTo_", today,
                "Status_", "-2").body();
        assertTrue(page.contains(tbNo + " (已生效)") && page.contains("早班") && page.contains(">5.8<"), page);

        page = post("FrmNewWorkPiece.wpDetail", "submit", "search", "OrdNo_", "ODK1", "Status_", "1", "ToOP_", "0",
                "TBDate_From", today, "TBDate_To", today).body();
        assertTrue(page.contains("计件焊接") && page.contains("计件打包") && excel(page, "FrmNewWorkPiece.wpDetailExport"));

        // the sheet's amount 5.8 is shared by coefficient hours 12 and 8
        page = post("FrmNewWorkPiece.hrDetail", "submit", "search", "DateFrom_", today, "DateTo_", today,
                "WorkerCode_", "KH1").body();
        // KH1's share is 5.8 × 12 / 20 = 3.48.
        assertTrue(page.contains("计件甲") && page.contains(">3.48<") && excel(page, "FrmNewWorkPiece.exportHR"), page);
        page = get("FrmNewWorkPiece.detailByHCode?hCode=KH1").body();
        // The >12< cell is KH1's coefficient hours from the saved worker rows.
        assertTrue(page.contains(tbNo) && page.contains(">12<") && excel(page, "FrmNewWorkPiece.exportHRDetail"), page);
    }

    @Test
    public void workersAddedLaterKeepTheHoursOfThoseBefore() throws Exception {
        String modify = location(post("FrmNewWorkPiece.appendHead", "checkBoxName", "ODK1`2`KP2"));
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("FrmNewWorkPiece.modify?tbNo=" + tbNo);
        post("FrmNewWorkPiece.appendHR", "checkBoxName", "KH2");
        post("FrmNewWorkPiece.appendHR", "checkBoxName", "KH3");
        // two workers of 10 hours at coefficient 1
        String page = get("FrmNewWorkPiece.modify?tbNo=" + tbNo).body();
        // The check reaches 20 only if adding the second worker leaves the first worker's 10 hours
        // in place.
        assertTrue(page.contains("name=\"THour_\" value=\"20\""), page);
    }

    @Test
    public void mistakesShowTheCodesMessages() throws Exception {
        // appendHead with no line checked sends the browser back to step 1, where the next page
        // shows the warning.
        assertTrue(location(post("FrmNewWorkPiece.appendHead")).endsWith("FrmNewWorkPiece.appendStep1"));
        assertTrue(get("FrmNewWorkPiece.appendStep1").body().contains("请选择需要登记的商品"));
        assertTrue(get("FrmNewWorkPiece.detailByHCode?hCode=").body().contains("员工不允许为空！"));
    }
}
