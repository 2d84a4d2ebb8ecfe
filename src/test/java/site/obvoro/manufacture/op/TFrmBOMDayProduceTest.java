/*
 * Exercises the daily production report screen in the order a user works it. The setup seeds a
 * department, two processes, a part with BoxNum_ 5 and UseLotNumber_ 1, an order line of 50, its
 * BOM prices and a work plan. The main test creates a report, adds a line from the work plan and
 * one from the order, and saves. It confirms after a refused over-quantity check, opens the lot
 * pages, makes a transfer order and finds the report by search. message reads the screen's notice
 * text. The second test checks that two scans onto one line count its scrap once.
 */
package site.obvoro.manufacture.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.AppSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 生产报工单 screen through TAppODToTB: a new report, lines added from a work plan and from an
 * order, saved, confirmed, its lot pages opened, and found again by the list search.
 */
public class TFrmBOMDayProduceTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert into dept (CorpNo_,Code_,Name_,Remark_) values ('100001','BD000001','报工裁剪','')");
        sql("insert into BOMProcess (CorpNo_,It_,Code_,Name_) values ('100001',1,'BP1','报工裁'),('100001',2,'BP2','报工缝')");
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxNum_,UseLotNumber_) values "
                + "('100001','BF1','报工衬衫','M','PCS',5,1)");
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,TB_,Status_,Final_,ToMK_,ManageNo_) values "
                + "('100001','ODB1',curdate(),'OD',1,1,1,'MB1')");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,ToMK_,Final_) values "
                + "('100001','ODB1',1,'BF1','报工衬衫','M','PCS',50,50,1,1)");
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('100001','BB1','BF1',1)");
        // Prices per process are 1.5 for BP1 and 2 for BP2, which the saved amounts 15 and 20
        // follow for 10 pieces each.
        sql("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_,ProcUP_,Final_) values "
                + "('100001','BB1',1,'BP1',1.5,1),('100001','BB1',2,'BP2',2,1)");
        // Work plan WKB1 covers order line ODB1-1, so the BP1 line added from it later carries
        // WPNo_ WKB1.
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,Num_,Final_) values "
                + "('100001','WKB1',1,curdate(),'ODB1',1,50,1)");
    }

    /**
     * Returns the text between the marker and the next '<', or "" when the page has no marker. The
     * offset 16 is the length of class="message">.
     */
    private static String message(String body) {
        int i = body.indexOf("class=\"message\">");
        return i < 0 ? "" : body.substring(i + 16, body.indexOf("<", i + 16));
    }

    @Test
    public void addFromWorkPlanAndOrderThenConfirm() throws Exception {
        // appendHead answers with a redirect; the new report number is the text after tbNo= in its
        // location.
        String modify = location(get("TFrmBOMDayProduce.appendHead?deptCode=BD000001"));
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        String today = new FastDate().getDate();

        // Imports from work plans for process BP1 over today only. The ticked key joins order,
        // line, process and plan with '='.
        String page = post("TFrmBOMDayProduce.importWP", "submit", "search", "TBDate_From", today, "TBDate_To", today,
                "ProcCode_", "BP1").body();
        assertTrue(click(page, "加入", "chkPartCode", "ODB1=1=BP1=WKB1").body().contains("添加成功！"));
        // Searching order ODB1 must offer its BP2 line, keyed order=line=process with no plan.
        page = post("TFrmBOMDayProduce.searchODToOP", "submit", "search", "TBDate_From", today, "TBDate_To", today,
                "TBNo_", "ODB1").body();
        assertTrue(page.contains("value=\"ODB1=1=BP2\""), page);
        post("TFrmBOMDayProduce.appendShopping", "checkName", "chkPartCode", "chkPartCode", "ODB1=1=BP2");
        // the lines show on the page (fields a corp does not build are left out of the grid)
        page = get("TFrmBOMDayProduce.modify").body();
        // The notice names the report the lines were added to.
        assertEquals("已添加商品至单据 " + tbNo, message(page));
        assertTrue(page.contains("BF1") && page.contains("ODB1"), page);

        // The head part of the save form. _itField names It_ as the line key, and each line field
        // is posted as name_ plus the line number.
        String[] save = {"saveTran", "1", "TBNo_", tbNo, "_itField", "It_"};
        // 2 lines × 8 fields × 2 strings (name and value) fill exactly 32 slots.
        String[] lines = new String[32];
        for (int it = 1, n = 0; it <= 2; it++)
            for (String[] f : new String[][]{{"Num_", "10"}, {"OutNum_", "10"}, {"SrcapNum_", "0"},
                    {"OriUP_", it == 1 ? "1.5" : "2"}, {"Amount_", it == 1 ? "15" : "20"}, {"Rate1_", "1"},
                    {"Num1_", "10"}, {"WatchStaffName_", ""}}) {
                lines[n++] = f[0] + "_" + it;
                lines[n++] = f[1];
            }
        // Joins the head pairs and line pairs into one name/value array for post.
        String[] pairs = new String[save.length + lines.length];
        System.arraycopy(save, 0, pairs, 0, save.length);
        System.arraycopy(lines, 0, pairs, save.length, lines.length);
        // 生效 goes through the check (生效检测), which lists a line over the order's production (60 of 50)
        String[] over = pairs.clone();
        over[java.util.Arrays.asList(over).indexOf("Num__1") + 1] = "60";
        assertTrue(post("TFrmBOMDayProduce.saveData", over).body().contains("保存成功"));
        page = click(get("TFrmBOMDayProduce.modify").body(), "生效").body();
        // The check refuses and lists the line: process 报工裁 with production quantity 50.
        assertTrue(page.contains("投产数量 + 已投数量 大于 生产数量") && page.contains("<td>报工裁</td><td>50</td>"), page);
        // Saving the 10-piece lines again lets the next 生效 pass the check.
        assertTrue(post("TFrmBOMDayProduce.saveData", pairs).body().contains("保存成功"));
        // 分箱数据维护: the boxes of 10 pieces (5 a box), a box's remark saved from the page
        page = get("TFrmBOMDayProduce.prodayDetail?tbNo=" + tbNo + "&status=0").body();
        // Fills the first box's remark on the lot page and saves it.
        assertTrue(click(page, "保存", "Remark__1", "首箱").body().contains("保存成功"), page);
        // with no line over the order's production, the check confirms at once
        click(get("TFrmBOMDayProduce.modify").body(), "生效");
        assertEquals("单据生效成功！", message(get("TFrmBOMDayProduce.modify").body()));
        // the lot pages (分箱数据维护, 扫描批号) of a department inserted with no remark
        for (String form : new String[]{"prodayDetail", "scanLotNo"}) {
            // With status 1, both lot pages must answer HTTP 200 and show no notice.
            var lots = get("TFrmBOMDayProduce." + form + "?tbNo=" + tbNo + "&status=1");
            assertTrue(lots.statusCode() == 200 && message(lots.body()).isEmpty(), lots.body());
        }
        try (AppSession session = new AppSession()) {
            // Reads both lines in line order. The first must be the work-plan BP1 line, confirmed,
            // with amount 10 × 1.5 = 15.
            DataSet ds = ParamQuery.open(new Handle(session), "select b.ProcCode_,b.WPNo_,b.OutNum_,b.Amount_,h.Status_ from ProDayB b "
                    + "inner join ProDayH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where b.TBNo_=? order by b.It_", tbNo);
            assertEquals(2, ds.size());
            assertTrue(ds.getInt("Status_") == 1 && "BP1".equals(ds.getString("ProcCode_")) && ds.getDouble("Amount_") == 15
                    && "WKB1".equals(ds.getString("WPNo_")),
                    ds.toString());
        }

        // 生成调拨单 of its product, to the warehouse typed in the dialog
        sql("insert into t_proday_detail (CorpNo_,TBNo_,PartCode_,LotNo_,Num_,Reject_) values ('100001',?,'BF1','',10,2)", tbNo);
        // The checkbox value joins part, quantity 10.0 and an empty lot with backticks. The
        // transfer header is then found by its remark, the report number.
        click(get("TFrmBOMDayProduce.transferOrder").body(), "确认", "checkBoxName", "BF1`10.0`", "TarWHCode", "半成品仓");
        try (AppSession session = new AppSession()) {
            DataSet ah = ParamQuery.open(new Handle(session), "select SrcWHCode_,TarWHCode_ from tranahh where Remark_=?", tbNo);
            // The source warehouse must be 成品仓 and the target the one typed in the dialog.
            assertEquals("成品仓 半成品仓", ah.getString("SrcWHCode_") + " " + ah.getString("TarWHCode_"));
        }

        // The list search over today and department BD000001 must find the report and show the
        // department name.
        page = post("TFrmBOMDayProduce", "submit", "search", "TBDate_From", today, "TBDate_To", today,
                "DeptCode_", "BD000001").body();
        assertTrue(page.contains(tbNo) && page.contains("报工裁剪"), page);
    }

    @Test
    public void aRepeatScanCountsTheScrapOnce() throws Exception {
        // Two barcodes of the same part on order line ODB1-1, one for each scan.
        sql("insert into partbarcode (CorpNo_,TBNo_,It_,Barcode_,PartCode_) values "
                + "('100001','ODB1',1,'BFS1','BF1'),('100001','ODB1',1,'BFS2','BF1')");
        // a scan may add to a line that scans made (the user option 允许扫码填报生产报工单)
        sql("insert into options (CorpNo_,UserCode_,Code_,Value_) values ('100001',?,'AllowScanBarcodeToOP','on')",
                ServerConfig.getProperty("session.userCode"));
        // Makes a new report for this test alone, as in the main test.
        String modify = location(get("TFrmBOMDayProduce.appendHead?deptCode=BD000001"));
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        // The first scan, of BFS1 for process BP1, creates a line with one good piece.
        post("TFrmBOMDayProduce.scanGoods", "ProcCode_", "BP1", "Barcode_", "BFS1", "num", "1");
        // the scanned line gets 2 scrapped pieces, then a second piece is scanned: 2 good + 2 scrap
        sql("update ProDayB set SrcapNum_=2,Num_=OutNum_+2 where TBNo_=?", tbNo);
        post("TFrmBOMDayProduce.scanGoods", "ProcCode_", "BP1", "Barcode_", "BFS2", "num", "1");
        try (AppSession session = new AppSession()) {
            DataSet ds = ParamQuery.open(new Handle(session), "select OutNum_,Num_ from ProDayB where TBNo_=?", tbNo);
            // There must be one line only, with 2 good pieces and Num_ 4 = 2 + 2.
            assertTrue(ds.size() == 1 && ds.getDouble("OutNum_") == 2 && ds.getDouble("Num_") == 4, ds.toString());
        }
    }
}
