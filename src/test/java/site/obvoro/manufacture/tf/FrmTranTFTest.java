/*
 * Tests the hand-over order pages over HTTP on TfTestData's rows. An order is opened for process
 * TQ2 through the department and process selections, and filled from the confirmed report lines
 * handed to D2. It is saved with a transfer-in department and process, confirmed and then
 * cancelled. After each step the test checks process stock, report lines and work plan status in
 * the database. A second test scans one work order that has two report lines and checks that the
 * hand-over line holds their sums. The last test confirms an empty order and scans an unknown work
 * order to see the refusals.
 */
package site.obvoro.manufacture.tf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.tf.TfTestData.D1;
import static site.obvoro.manufacture.tf.TfTestData.D2;
import static site.obvoro.manufacture.tf.TfTestData.value;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 生产交接单: add, pick two reported lines, save, confirm (moves process stock), cancel; the
 * code's own messages on mistakes.
 */
public class FrmTranTFTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        TfTestData.insert();
    }

    /**
     * Runs the three opening steps in order and returns the new order number cut from the head's
     * redirect. The department is given only at appendStep2.
     */
    private String append(String deptCode) throws Exception {
        assertTrue(location(get("FrmTranTF.appendStep1")).endsWith("/SelectDeptInfo"));
        assertTrue(location(get("FrmTranTF.appendStep2?deptCode=" + deptCode)).endsWith("/SelectProcess"));
        assertTrue(get("SelectProcess").body().contains("FrmTranTF.appendHead?procCode=TQ2"));
        String modify = location(get("FrmTranTF.appendHead?procCode=TQ2"));
        return modify.substring(modify.indexOf("tbNo=") + 5);
    }

    @Test
    public void addConfirmCancel() throws Exception {
        // D2 is the TakeDept_ of report TOP1, which is why TOP1's lines are offered by the
        // selection below.
        String tbNo = append(D2);
        get("FrmTranTF.modify?tbNo=" + tbNo);
        get("FrmTranTF.selectProduct?deptCode=" + D2 + "&tbNo=" + tbNo);
        // Items are keyed by dispatch order, a backtick, then process; TWP1`TQ1 is the TQ1 line of
        // TWP1.
        String page = post("FrmTranTF.selectProduct", "submit", "search").body();
        assertTrue(page.contains("value=\"TWP1`TQ1\"") && page.contains("FrmTranTF.appendShopping"), page);
        // Both lines of report TOP1 are picked. TWP2's line is part TF2, whose name 测试长裤 the page
        // then shows.
        post("FrmTranTF.appendShopping", "checkName", "chkPartCode", "chkPartCode", "TWP1`TQ1", "chkPartCode", "TWP2`TQ1");
        page = get("FrmTranTF.modify").body();
        assertTrue(page.contains("已添加商品至单据 " + tbNo) && page.contains("测试长裤"), page);

        // the receiving side needs a transfer-in process once a transfer-in department is given
        post("FrmTranTF.saveData", "data", "{\"head\":{\"TransferDept_\":\"" + D1 + "\"},\"body\":[]}");
        // The JSON save set TransferDept_ without TransferProc_. Confirming is therefore refused
        // until the form save below adds TQ1.
        assertTrue(click(get("FrmTranTF.modify").body(), "生效").body().contains("转入制程不允许为空！"));
        String saved = post("FrmTranTF.saveData", "saveTran", "1", "TransferDept_", D1, "TransferProc_", "TQ1",
                "ManageNo_", "MG-" + tbNo, "OutNum__1", "9", "_itField", "It_").body();
        assertTrue(saved.contains("保存成功！"), saved);

        assertTrue(click(get("FrmTranTF.modify").body(), "生效").body().contains("单据生效成功！"));
        // Confirming moves the 9 of TF1. It adds 9 at D2's TQ2, the order's own department and
        // process, and takes 9 from D1's TQ1, the transfer department and process.
        assertEquals("9", value("select Stock_+0 from t_proc_stock where DeptCode_=? and ProcCode_='TQ2' and PartCode_='TF1'", D2));
        assertEquals("-9", value("select Stock_+0 from t_proc_stock where DeptCode_=? and ProcCode_='TQ1' and PartCode_='TF1'", D1));
        // The report line of TWP1 gets ToTF_ 1. Its work plan process row moves from Status_ 2,
        // set in TfTestData, to 3.
        assertEquals("1", value("select ToTF_+0 from ProDayB where WPNo_='TWP1'"));
        assertEquals("3", value("select Status_ from t_wp_proc_detail where TBNo_='TWP1'"));
        // A second confirm, posted directly as status 1, is refused.
        assertTrue(post("FrmTranTF.modify", "status", "1").body().contains("不可以重复生效单据！"));

        assertTrue(click(get("FrmTranTF.modify").body(), "撤销").body().contains("单据撤销成功！"));
        // Cancelling brings D2's TQ2 stock back to 0 and clears ToTF_ again.
        assertEquals("0", value("select Stock_+0 from t_proc_stock where DeptCode_=? and ProcCode_='TQ2' and PartCode_='TF1'", D2));
        assertEquals("0", value("select ToTF_+0 from ProDayB where WPNo_='TWP1'"));

        // Status_ 0 finds the cancelled order as a draft that still has its manage number.
        page = post("FrmTranTF", "submit", "search", "TBNo_", tbNo, "Status_", "0").body();
        assertTrue(page.contains(tbNo + " (草稿)") && page.contains("MG-" + tbNo), page);
    }

    @Test
    public void scanSumsOutputAndScrapOfReportLines() throws Exception {
        // two confirmed report lines of one work order handed to D2: 4 made with 1 scrapped, 6 made with 2 scrapped
        TestProgram.sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,TakeDept_,Status_) values "
                + "('100001','TOP9',curdate(),?,?,1)", D1, D2);
        TestProgram.sql("insert into ProDayB (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,PartCode_,ProcCode_,WPNo_,OutNum_,SrcapNum_,Final_,ToTF_) "
                + "values ('100001','TOP9',1,'TOD1',1,'TF1','TQ1','TWP9',4,1,1,0),('100001','TOP9',2,'TOD1',1,'TF1','TQ1','TWP9',6,2,1,0)");
        // Scanning TWP9 for D2 and TQ2 makes a hand-over line holding both report lines. It sums
        // output, 4 + 6 = 10, and scrap, 1 + 2 = 3.
        assertTrue(location(get("FrmTranTF.scanQrcode?deptCode=" + D2 + "&procCode=TQ2&wpNo=TWP9")).contains("FrmTranTF.modify"));
        assertEquals("10", value("select OutNum_+0 from transferb where WPNo_='TWP9'"));
        assertEquals("3", value("select SrcapNum_+0 from transferb where WPNo_='TWP9'"));
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        get("FrmTranTF.modify?tbNo=" + append("TD1"));
        assertTrue(click(get("FrmTranTF.modify").body(), "生效").body().contains("单身记录为空，不允许确认单据！"));
        // NOWP has no report line handed to D2, so the scan goes back to the list page, which
        // shows the message.
        assertTrue(location(get("FrmTranTF.scanQrcode?deptCode=" + D2 + "&procCode=TQ2&wpNo=NOWP")).endsWith("/FrmTranTF"));
        assertTrue(get("FrmTranTF").body().contains("派工单 NOWP 还没有转至部门为 " + D2 + " 的报工单"));
    }
}
