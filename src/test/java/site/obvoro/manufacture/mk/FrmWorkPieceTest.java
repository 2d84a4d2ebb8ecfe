/*
 * Drives the piece-work entry page through the test program's HTTP helpers and checks both the
 * pages it renders and the WorkPiece rows of company 100001. Setup starts the program, loads
 * PieceData and then empties WorkPiece for that company. Each test first runs steps(), which picks
 * a worker and a step through the three-step wizard, and then posts the lines to record. message()
 * reads the notice shown by the page loaded next. The tests share the table, but each reads its
 * rows through pieces() under its own worker code: KH1, KH3 or KH2.
 */
package site.obvoro.manufacture.mk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.manufacture.TestProgram;

/**
 * 员工计件录入: add (steps, from order lines, dispatch, repair, scan), save, modify, audit / unaudit, copy,
 * delete, export; the code's own messages on mistakes.
 */
public class FrmWorkPieceTest {
    /**
     * Read once at class load, so every search and modify in the class uses the same date.
     */
    private static final String today = new FastDate().getDate();

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        PieceData.insert();
        // PieceData does not touch WorkPiece, so clearing it here is what makes the count of 2
        // after the first append hold on a rerun.
        sql("delete from WorkPiece where CorpNo_='100001'");
    }

    /**
     * Each call opens its own session, so it sees whatever the page requests have written so far.
     * Ordering by UID_ puts records 0 and 1 in the order the rows got their ids, which the tests
     * treat as the order of the posted lines.
     */
    static DataSet pieces(String hCode) {
        try (AppSession session = new AppSession()) {
            return ParamQuery.open(new Handle(session), "select * from WorkPiece where CorpNo_='100001' and HCode_=? "
                    + "order by UID_", hCode);
        }
    }

    /**
     * Returns the text between the message div's opening tag and its next closing div. It returns
     * "" when the page has no such div, so a missing notice fails the assertEquals instead of
     * throwing.
     */
    private static String message(String page) throws Exception {
        String body = get(page).body();
        // The matched marker is 16 characters long, which is the offset added below to skip past
        // it.
        int i = body.indexOf("class=\"message\">");
        return i < 0 ? "" : body.substring(i + 16, body.indexOf("</div>", i));
    }

    /**
     * Each step asserts both the redirect target and the onward link in the next list. Those links
     * are checked for KH1 and KS1/KC1 whatever worker and step are passed, so they only prove
     * those rows appear in the lists. The later append posts only order lines, yet its rows carry
     * the chosen worker and step, so the program keeps that choice between requests.
     */
    private static void steps(String worker, String step) throws Exception {
        assertTrue(location(get("FrmWorkPiece.appendStep1")).endsWith("/SelectStaff"));
        assertTrue(get("SelectStaff").body().contains("FrmWorkPiece.appendStep2?workerCode=KH1"));
        assertTrue(location(get("FrmWorkPiece.appendStep2?workerCode=" + worker)).endsWith("/SelectWorkStep"));
        assertTrue(get("SelectWorkStep").body().contains("FrmWorkPiece.appendStep3?stepCode=KS1&amp;procCode=KC1"));
        assertTrue(location(get("FrmWorkPiece.appendStep3?procCode=KC1&stepCode=" + step)).endsWith("FrmWorkPiece.selectMK"));
    }

    @Test
    public void addSaveAuditCopyDelete() throws Exception {
        steps("KH1", "KS1");
        post("FrmWorkPiece.append", "checkBoxName", "ODK1`1`KP1", "checkBoxName", "ODK1`2`KP2");
        assertEquals("商品计件记录已生成", message("FrmWorkPiece.selectMK"));
        DataSet ds = pieces("KH1");
        assertEquals(2, ds.size());
        String uid1 = ds.records().get(0).getString("UID_"), uid2 = ds.records().get(1).getString("UID_");
        String page = post("FrmWorkPiece", "submit", "search", "DateFrom_", today, "DateTo_", today, "Final_", "false",
                "ToOP_", "", "WorkerCode_", "KH1").body();
        // Lines show the part's description and spec joined by a full-width comma, plus the step
        // name.
        assertTrue(page.contains("计件螺丝，M4") && page.contains("计件垫片，8mm") && page.contains("计件焊接"), page);

        // 保存 of the page's grid: the edited cells of the first row
        assertTrue(click(page, "保存", "Num__1", "10", "SrcapNum__1", "1", "StepWage__1", "0.6").body().contains("保存成功"));
        assertEquals(6, pieces("KH1").records().get(0).getDouble("Amount_"));

        // Opening modify with the uid is what selects the record. The post that follows sends no
        // uid.
        assertTrue(get("FrmWorkPiece.modify?uid=" + uid2).body().contains("计件焊接"));
        // 4 × 0.5 at a FinishPartRate_ of 1 gives the Amount_ of 2 checked below.
        post("FrmWorkPiece.modify", "opera", "submit", "WorkDate_", today, "Num_", "4", "StepWage_", "0.5",
                "FinishPartRate_", "1", "ToOP_", "0");
        assertEquals("保存成功", message("FrmWorkPiece.modify"));
        assertEquals(2, pieces("KH1").records().get(1).getDouble("Amount_"));

        // Both records are audited, so auditing uid1 again must be refused. Unauditing uid2 then
        // leaves only uid1 audited.
        post("FrmWorkPiece.audit", "checkBoxName", uid1, "checkBoxName", uid2);
        assertEquals("审核成功", message("FrmWorkPiece"));
        post("FrmWorkPiece.audit", "checkBoxName", uid1);
        assertEquals("不允许重复审核记录", message("FrmWorkPiece"));
        post("FrmWorkPiece.unaudit", "checkBoxName", uid2);
        assertEquals("撤销成功", message("FrmWorkPiece"));

        // 复制: the copy dialog's 确认, the worker typed in
        page = post("FrmWorkPiece", "submit", "search", "Final_", "true").body();
        // A search with Final_ true lists audited records, which by now is uid1 alone. HName is
        // the worker the copy goes to. The copy keeps the source's order number, ODK1.
        assertTrue(location(click(page, "确认", "checkBoxName", uid1, "HName", "KH2")).endsWith("/FrmWorkPiece"));
        assertEquals("复制成功", message("FrmWorkPiece"));
        DataSet copy = pieces("KH2");
        assertEquals("ODK1", copy.getString("TBNo_"));
        // Deleting the copy leaves KH2 with no rows, the state the mistakes test expects after its
        // failed append.
        post("FrmWorkPiece.deleteList", "checkBoxName", copy.getString("UID_"));
        assertEquals("删除成功！", message("FrmWorkPiece"));
        assertTrue(pieces("KH2").eof());

        page = post("FrmWorkPiece", "submit", "search", "DateFrom_", today, "DateTo_", today, "Final_", "true",
                "ToOP_", "", "WorkerCode_", "KH1").body();
        // 生成报工单: the dialog's choices go in the form's inputs that appendToOP reads
        click(page.substring(page.indexOf("<div id='appendToOP'")), "确认", "checkBoxName", uid1, "DeptCode", "KD1",
                "TakeDept", "KD2");
        assertEquals("报工日期不允许为空！", message("FrmWorkPiece"));
        // The export link is taken from the page up to its anchor text and has &amp; turned back
        // into &, so the query string is sent as the page would send it. Only the content type of
        // the response is checked.
        String export = page.substring(page.indexOf("FrmWorkPiece.export?"), page.indexOf("\">导出到Excel")).replace("&amp;", "&");
        assertTrue(get(export).headers().firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));
    }

    @Test
    public void addFromDispatchRepairAndScan() throws Exception {
        // This test works as KH3 with step KS2, so its rows stay apart from the other tests' rows.
        steps("KH3", "KS2");
        post("FrmWorkPiece.appendWK", "checkBoxName", "KWK1");
        assertEquals("商品计件记录已生成", message("FrmWorkPiece.selectWK"));
        assertEquals(30, pieces("KH3").getDouble("Num_"));

        // The repair rows are deleted before the insert so a rerun does not collide on the same
        // repair number.
        sql("delete from t_repair_information where corp_no_='100001' and re_no_='240118901'");
        sql("delete from t_process_details where corp_no_='100001' and re_no_='240118901'");
        sql("insert into t_repair_information (corp_no_,re_no_,tb_date_,part_code_,num_,final_) values "
                + "('100001','240118901',now(),'KP2',3,1)");
        // The detail line is step KS2 for KH3 with an amount of 2.4 (3 × 0.8). It names no
        // process, yet the piece row is expected to carry KC1.
        sql("insert into t_process_details (corp_no_,re_no_,it_,work_code_,operator_,num_,ori_up_,amount_,remark_,final_)"
                + " values ('100001','240118901',1,'KS2','KH3',3,0.8,2.4,'重新打包',1)");
        get("FrmWorkPiece.selectRepair");
        post("FrmWorkPiece.appendWK", "checkBoxName", "240118901`1");
        assertEquals("商品计件记录已生成", message("FrmWorkPiece.selectRepair"));
        DataSet ds = pieces("KH3");
        assertTrue(ds.locate("TBNo_", "240118901") && ds.getDouble("Amount_") == 2.4 && "KC1".equals(ds.getString("ProcCode_")));

        // the scan box posts the scanned dispatch number with the worker, process, step and quantity
        sql("insert into options (CorpNo_,Code_,Value_) values ('100001','EnableScanWPQRCode','on')");
        String page = get("FrmWorkPiece").body();
        sql("delete from options where CorpNo_='100001' and Code_='EnableScanWPQRCode'");
        assertTrue(page.contains("<form id=\"barcodeScan\" method=\"post\" action=\"FrmWorkPiece.scanQrcodeAppend\">"), page);
        // The inputs sit outside the form and join it through the form attribute. (?s) lets .* run
        // across line breaks.
        for (String name : new String[] {"tbno", "hCode", "procCode", "stepCode", "num"})
            assertTrue(page.matches("(?s).*<input form=\"barcodeScan\"[^>]* name=\"" + name + "\".*"), name);
        // The posted step KS1 is used for this row in place of KS2 from the wizard, which is why
        // the row is found by KS1 and 5.
        post("FrmWorkPiece.scanQrcodeAppend", "tbno", "KWK1", "hCode", "KH3", "procCode", "KC1", "stepCode", "KS1", "num", "5");
        assertEquals("商品计件记录生成成功", message("FrmWorkPiece"));
        assertTrue(pieces("KH3").locate("StepCode_;Num_", "KS1", 5));

        // the import of a work order whose line 1 is the order's line 2
        sql("delete from WorkPlan where CorpNo_='100001' and TBNo_='KWK2'");
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,Num_) values ('100001','KWK2',1,'ODK1',2,20)");
        try (AppSession session = new AppSession()) {
            // StepCode_1 carries the worker code and SWNum_ the quantity. stepDs is a one-row
            // DataSet sent as JSON that names step KS2.
            var svr = ManufactureServices.SvrWorkPiece.importWorkPiece.callLocal(new Handle(session), DataRow.of("WKNo_",
                    "KWK2", "ProcCode_", "KC1", "StepCode_1", "KH3", "SWNum_", 7, "stepDs", new DataSet().append()
                            .setValue("StepCode_", "KS2").json()));
            assertTrue(svr.isOk(), svr.message());
        }
        // The imported row takes its order, line and part from the work order's link, and its
        // quantity from SWNum_.
        assertTrue(pieces("KH3").locate("TBNo_;It_;PartCode_;Num_", "ODK1", 2, "KP2", 7));
    }

    @Test
    public void mistakesShowTheCodesMessages() throws Exception {
        // Worker KH2 is chosen, but the append below fails, so no KH2 rows are left behind.
        steps("KH2", "KS1");
        post("FrmWorkPiece.append", "checkBoxName", "ODK1`2`KP1");
        assertEquals("订单 ODK1-2与商品编号KP1不对应，请重新添加！", message("FrmWorkPiece.selectMK"));
        assertTrue(get("FrmWorkPiece.appendStep2?workerCode=").body().contains("员工编号不允许为空"));
        // Nothing is ticked, so the audit must ask for a selection.
        post("FrmWorkPiece.audit");
        assertEquals("请选择要审核的记录", message("FrmWorkPiece"));
        get("FrmWorkPiece.scanQrcodeAppend?tbno=NOWK&hCode=KH2&procCode=KC1&stepCode=KS1&num=5");
        assertEquals("查询不到该派工单号!", message("FrmWorkPiece"));
        // The save takes a JSON body of rows. The date 2024/1/1 has slashes and unpadded parts, so
        // the yyyy-MM-dd check rejects it.
        assertTrue(post("FrmWorkPiece.save", "data", "{\"body\":[{\"UID_\":1,\"WorkDate_\":\"2024/1/1\"}]}").body()
                .contains("日期格式有误，请按yyyy-MM-dd格式修改！"));
        assertTrue(post("FrmWorkPiece", "submit", "search", "DateFrom_", "2020-01-01", "DateTo_", today).body()
                .contains("时间查询范围不允许超过1年"));
        post("FrmWorkPiece", "submit", "search", "DateFrom_", today, "DateTo_", today);
    }
}
