/*
 * Drives the production picking list pages through the TestProgram helpers (get, post, click,
 * location) against a database seeded once in start, then checks page text and table rows. The
 * seed gives department BD1, materials BP1 and BP2, lot-managed BP3, and a sales order BOD1 for 10
 * of BFG with a work plan BWK1 for 2 of it, whose BOM takes 2 BP1 and 3 BP2 per unit. Each test
 * first builds its own draft through appendWithTwoLines, which leaves that draft open in the
 * session, so later page calls that name no number act on it. stock and status read PartStock and
 * TranC2H in a fresh session, so values read after a page action are compared with values read
 * before it.
 */
package site.obvoro.manufacture.ba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 生产领料单: add by hand and from a sales order, modify, delete a line, confirm (stock moves), cancel,
 * void; the code's own messages on mistakes.
 */
public class TFrmTranBATest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // Each seed uses insert ignore, so a rerun on the same database keeps the existing rows
        // instead of failing on duplicate keys.
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','BD1','领料测试部')");
        // BFG is the ordered product and has no purchase price; BP1 and BP2 are its materials.
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_) values "
                + "('100001','BP1','领料件一','A','PCS',1),('100001','BP2','领料件二','B','PCS',2),"
                + "('100001','BFG','领料成品','C','PCS',0)");
        // UseLotNo_ set to 1 makes BP3 lot-managed, which is why confirming a list that holds it
        // without a lot number is refused later.
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,UseLotNo_) values "
                + "('100001','BP3','批号件','D','PCS',1,1)");
        sql("insert ignore into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,Num_,DeptCode_) values "
                + "('100001','BWK1',1,curdate(),'BOD1',1,2,'BD1')");
        // ManageNo_ BMG1 is the 管理编号 that searchProPlan shows beside the work order.
        sql("insert ignore into OrdH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,ToMK_,Final_,Status_) "
                + "values ('100001','OD','BOD1',curdate(),'BMG1',1,1,1)");
        // 10 ordered with the BOM below gives 10 x 2 = 20 of BP1 and 10 x 3 = 30 of BP2 when lines
        // are taken from the order.
        sql("insert ignore into OrdB (CorpNo_,TB_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,ToMK_,Final_) "
                + "values ('100001','OD','BOD1',1,'BFG','领料成品','C','PCS',10,10,1,1)");
        sql("insert ignore into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('100001','BOM-BFG','BFG',1)");
        // AssNum_ over BaseNum_ is the amount per unit: 2/1 for BP1 and 3/1 for BP2.
        sql("insert ignore into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_) values "
                + "('100001','BOM-BFG',1,'BP1',2,1),('100001','BOM-BFG',2,'BP2',3,1)");
        // These rows give stock() and the PickNum_ query a row to read for BP1 and BP2.
        sql("insert ignore into PartStock (CorpNo_,Code_) values ('100001','BP1'),('100001','BP2')");
    }

    /**
     * Opens and closes its own session on each call, so the value reflects what the last page
     * action wrote.
     */
    static double stock(String partCode) {
        try (AppSession session = new AppSession()) {
            DataSet ds = ParamQuery.open(new Handle(session), "select Stock_ from PartStock where CorpNo_='100001' and Code_=?",
                    partCode);
            return ds.getDouble("Stock_");
        }
    }

    /** Adds a picking list of department BD1 with BP1 x 5 and BP2 x 3, returns its number. */
    static String appendWithTwoLines() throws Exception {
        // appendStep1 redirects to department selection; the regex drops everything up to the last
        // slash and leaves only the page name.
        assertEquals("SelectDeptInfo", location(get("TFrmTranBA.appendStep1")).replaceAll(".*/", ""));
        assertTrue(get("SelectDeptInfo").body().contains("TFrmTranBA.appendHead?deptCode=BD1"));
        // appendHead for a known department creates the draft and redirects to its modify page
        // carrying the new number.
        String modify = location(get("TFrmTranBA.appendHead?deptCode=BD1"));
        assertTrue(modify.contains("TFrmTranBA.modify?tbNo=BA"), modify);
        // indexOf plus 5, the length of "tbNo=", cuts the number off the URL: a target ending in
        // modify?tbNo=BA123 gives BA123.
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        assertTrue(get("TFrmTranBA.modify?tbNo=" + tbNo).body().contains("领料测试部"));
        assertTrue(location(post("TFrmTranBA.selectProduct", "partCode", "BP1", "partCode", "BP2"))
                .endsWith("TFrmTranBA.modify"));
        // Num__n carries the quantity of line n, giving BP1 x 5 and BP2 x 3; ManageNo_ is made
        // from the number so the list search can find it.
        String page = post("TFrmTranBA.modify", "opera", "save", "TBDate_", new cn.cerc.db.core.FastDate().toString(),
                "ManageNo_", "M-" + tbNo, "Num__1", "5", "Num__2", "3").body();
        assertTrue(page.contains("领料单保存成功！") && page.contains("领料件二，B"), page);
        return tbNo;
    }

    @Test
    public void addConfirmCancelVoid() throws Exception {
        double before = stock("BP1");
        String tbNo = appendWithTwoLines();
        assertTrue(click(get("TFrmTranBA.changeNumber").body(), "保存", "Num__1", "6").body().contains("保存成功"));
        assertTrue(get("TFrmTranBA.modify?status=1").body().contains("领料单状态更新成功！"));
        assertEquals(before - 6, stock("BP1"), 0.0001);
        assertTrue(get("TFrmTranBA.modify?status=1").body().contains("不可以重复确认单据！"));
        // Revoking puts the 6 back, so stock returns to the value read before the list existed.
        assertTrue(get("TFrmTranBA.modify?status=0").body().contains("领料单状态更新成功！"));
        assertEquals(before, stock("BP1"), 0.0001);
        assertTrue(get("TFrmTranBA.modify?status=-1").body().contains("领料单状态更新成功！"));
        // Searching with Status_ -1 shows the voided list marked (已作废) together with its
        // ManageNo_.
        String list = post("TFrmTranBA", "submit", "search", "TBNo_", tbNo, "Status_", "-1").body();
        assertTrue(list.contains(tbNo + " (已作废)") && list.contains("M-" + tbNo), list);
    }

    @Test
    public void addFromSalesOrderAndDeleteLine() throws Exception {
        String tbNo = appendWithTwoLines();
        String detail = get("TFrmTranBA.odDetail?tbNo=BOD1").body();
        // BP1`BOD1 is the checkbox value of a material of the order, and 30 is the BP2 need: 10
        // ordered x 3.
        assertTrue(detail.contains("BP1`BOD1") && detail.contains("<td>30</td>"), detail);
        String search = post("TFrmTranBA.searchODToBA", "submit", "search", "TBNo_", "BOD1").body();
        assertTrue(location(click(search, "加入领料单")).endsWith("TFrmTranBA.modify"));
        String page = get("TFrmTranBA.modify").body();
        // BOM: 2 of BP1 and 3 of BP2 for each of the 10 ordered
        assertTrue(page.contains("name=\"Num__3\" value=\"20\"") && page.contains("name=\"Num__4\" value=\"30\""), page);
        assertTrue(location(click(detail, "加入领料单", "checkBoxName", "BP2`BOD1")).endsWith("TFrmTranBA.modify"));
        assertTrue(get("TFrmTranBA.modify").body().contains("name=\"Num__4\" value=\"60\""));
        // an order's materials list beside the picking list (订单领料明细) names its materials
        sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_) values ('100001','BOD9',0,'BP1',20)");
        // The MakeListB row just inserted is what takeDetail lists for order BOD1.
        page = get("TFrmTranBA.takeDetail?ordNo=BOD9&tbNo=" + tbNo).body();
        assertTrue(page.contains("<td>领料件一，A</td><td>PCS</td>"), page);
        get("TFrmTranBA.deleteBody?it=1");
        page = get("TFrmTranBA.modify?tbNo=" + tbNo).body();
        assertTrue(!page.contains("name=\"Num__4\"") && page.contains("BOD1"), page);
        // the product's materials list: 2 of BFG take 2 x 3 of BP2 more
        page = post("TFrmTranBA.importMaterialsBill", "submit", "search", "part_code_", "BFG").body();
        assertTrue(location(click(page, "添加", "chkPartCode", "BP2`3.0`", "num", "2")).endsWith("TFrmTranBA.modify"));
        assertTrue(get("TFrmTranBA.modify").body().contains("name=\"Num__1\" value=\"9\""));
        // the quantity box left empty counts as 1: 3 of BP2 more
        assertTrue(location(click(page, "添加", "chkPartCode", "BP2`3.0`", "num", "")).endsWith("TFrmTranBA.modify"));
        assertTrue(get("TFrmTranBA.modify").body().contains("name=\"Num__1\" value=\"12\""));
        // a transfer of 4 of BP2, as typed on the page
        sql("insert ignore into StockCWList (CorpNo_,CWCode_,Name_) values ('100001','仓库','主仓'),('100001','BCW','车间仓')");
        page = get("TFrmTranBA.transferOrder").body();
        // (?s) lets .*? cross line breaks, and the lazy match takes the first suggestNum field
        // after the first BP2 checkbox, which is that row's field.
        Matcher row = Pattern.compile("(?s)value=\"(BP2`[^\"]*)\"/>.*?name=\"(suggestNum__\\d+)\"").matcher(page);
        assertTrue(row.find(), page);
        // The transfer is from 仓库 to BCW, both seeded just above, and its lines are found below by
        // the Remark_ holding the picking list number.
        click(page, "确认", "checkBoxName", row.group(1), row.group(2), "4", "SrcWHCode", "仓库", "TarWHCode", "BCW");
        try (AppSession session = new AppSession()) {
            DataSet ah = ParamQuery.open(new Handle(session), "select b.PartCode_,b.Num_,h.TarWHCode_ from tranahh h inner join "
                    + "tranahb b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.Remark_=?", tbNo);
            assertEquals("BP2 4.0 BCW", ah.getString("PartCode_") + " " + ah.getDouble("Num_") + " " + ah.getString("TarWHCode_"));
        }
    }

    @Test
    public void mistakesShowTheCodesMessages() throws Exception {
        // An unknown department makes no list and redirects back to the list page, which shows the
        // message checked next.
        assertTrue(location(get("TFrmTranBA.appendHead?deptCode=NODEPT")).endsWith("/TFrmTranBA"));
        assertTrue(get("TFrmTranBA").body().contains("部门名称不存在，请检查您的输入或退出系统再试一次！"));
        appendWithTwoLines();
        // an unknown number: the download service names the number it did not find
        assertTrue(get("TFrmTranBA.modify?tbNo=BA000000").body().contains("<div class=\"message\">BA000000</div>"));
    }

    /**
     * Returns Status_ as text; these tests expect "1" for confirmed and "-1" for voided.
     */
    static String status(String tbNo) {
        try (AppSession session = new AppSession()) {
            return ParamQuery.open(new Handle(session), "select Status_ from TranC2H where CorpNo_='100001' and TBNo_=?", tbNo)
                    .getString("Status_");
        }
    }

    @Test
    public void mergeSplitAndConfirmMany() throws Exception {
        String first = appendWithTwoLines();
        String second = appendWithTwoLines();
        // 合并打印 hands the ticked numbers to the print centre, which has no printer for them
        String list = post("TFrmTranBA", "submit", "search", "TBNo_", "BA*").body();
        // Each items value is number`status`department, with 0 in the middle field for a draft.
        assertEquals("FrmSendPrint", location(click(list, "合并打印", "items", first + "`0`BD1", "items", second + "`0`BD1"))
                .replaceAll(".*/", ""));
        assertTrue(get("FrmSendPrint").body().contains("单据 " + first + "," + second + " 未送出打印"));
        // only drafts may be merged
        post("TFrmTranBA.mergeBA", "items", first + "`1`BD1", "items", second + "`0`BD1");
        assertTrue(get("TFrmTranBA").body().contains("生效或作废的单据不能合并"));
        // Both marked as drafts: the lines of second join first, and second is voided.
        post("TFrmTranBA.mergeBA", "items", first + "`0`BD1", "items", second + "`0`BD1");
        assertTrue(get("TFrmTranBA").body().contains("合并领料单成功,单号为 " + first));
        assertEquals("-1", status(second));
        get("TFrmTranBA.modify?tbNo=" + first);
        // 2 of line 1 (as typed on the split page) go to a new list
        String split = get("TFrmTranBA.splitTranBA?tbNo=" + first).body();
        Matcher line = Pattern.compile("value=\"(" + first + "`1`[^\"]*)\"").matcher(split);
        assertTrue(line.find(), split);
        click(split, "确认", "checkboxName", line.group(1), "Num__1", "2", "SplitRemark", "拆");
        assertTrue(get("TFrmTranBA.modify?tbNo=" + first).body().contains(first + "-1"));
        try (AppSession session = new AppSession()) {
            DataSet ds = ParamQuery.open(new Handle(session), "select TBNo_,It_,Num_ from TranC2B where CorpNo_='100001' "
                    + "and TBNo_ in (?,?) order by TBNo_,It_", first, first + "-1");
            // 2 of the 10 split off: the old line keeps 8
            assertEquals(String.format("[%1$s 1 8.0, %1$s 2 6.0, %1$s-1 1 2.0]", first), ds.records().stream()
                    .map(r -> r.getString("TBNo_") + " " + r.getInt("It_") + " " + r.getDouble("Num_")).toList().toString());
        }
        // opera 1 confirms every ticked list at once, here the original list and the split-off
        // one.
        post("TFrmTranBA.batchActionOrCancel", "opera", "1", "items", first + "`0`BD1", "items", first + "-1`0`BD1");
        assertTrue(get("TFrmTranBA").body().contains("生效成功"));
        assertEquals("1", status(first));
        assertEquals("1", status(first + "-1"));
    }

    @Test
    public void workPlanScanAndReplacePart() throws Exception {
        String tbNo = appendWithTwoLines();
        // the work orders show their order line's product and quantity and the order's 管理编号
        String plans = get("TFrmTranBA.searchProPlan").body();
        // 10 is the order line's quantity and 2 the work plan's, followed by the product and its
        // unit.
        assertTrue(plans.contains("<td>10</td><td>2</td><td>领料成品，C</td><td>PCS</td>") && plans.contains("<td>BMG1</td>"), plans);
        assertTrue(location(click(plans, "加入领料单", "items", "BWK1`")).endsWith("TFrmTranBA.modify"));
        String page = get("TFrmTranBA.modify?tbNo=" + tbNo).body();
        // the work plan makes 2 of BFG: 4 of BP1 and 6 of BP2
        assertTrue(page.contains("name=\"Num__3\" value=\"4\"") && page.contains("name=\"Num__4\" value=\"6\""), page);
        // 材料替换 on the page of line 3 replaces that line's part
        assertTrue(get("TFrmTranBA.modifyBody?it=3").body().contains("href=\"TFrmTranBA.replacePartCode\""));
        page = get("TFrmTranBA.replacePartCode").body();
        assertTrue(page.contains("name=\"It_\" value=\"3\"") && page.contains("name=\"Code_\" value=\"BP1\""), page);
        // Registers BP3 as a part that may replace BP1.
        post("TFrmTranBA.appendReplacePartCode", "partCode", "BP1", "tbNos", "BP3");
        click(get("TFrmTranBA.replacePartCode?it=3").body(), "替换", "checkBoxName", "BP3`0", "ReplaceNum__1", "1");
        page = get("TFrmTranBA.modify?tbNo=" + tbNo).body();
        assertTrue(page.contains("商品替换完成！") && page.contains("name=\"Num__3\" value=\"3\"")
                && page.contains("批号件，D"), page);
        // a scanned work plan makes a new picking list, once; an unknown one is refused
        String wpNo = "BWS" + System.currentTimeMillis();
        // The number is made unique from the current time so repeated runs never find an earlier
        // plan with it.
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,Num_,DeptCode_) values "
                + "('100001',?,1,curdate(),'BOD1',1,1,'BD1')", wpNo);
        // Scanning a plan that has no list yet makes a new one, whose number differs from the
        // current list.
        String made = location(get("TFrmTranBA.scanQrcode?wpNo=" + wpNo + "&procCode="));
        assertTrue(made.contains("TFrmTranBA.modify?tbNo=BA") && !made.contains(tbNo), made);
        // its picking lines, by the work order typed in the scan box of the picking scan page
        assertTrue(get("TFrmTranBA.workPlanDetailBA").body().contains("<form method=\"get\">派工单号：<input name=\"wpNo\""));
        assertTrue(get("TFrmTranBA.workPlanDetailBA?wpNo=" + wpNo).body().contains(made.replaceAll(".*tbNo=", "")));
        get("TFrmTranBA.scanQrcode?wpNo=" + wpNo + "&procCode=");
        // A second scan of the same plan is refused and the refusal shows on the list page.
        assertTrue(get("TFrmTranBA").body().contains("派工单号：" + wpNo + " 已生成领料单，不允许重复生成领料单。"));
        // An unknown plan number also redirects to the list page, with the message checked next.
        assertTrue(location(get("TFrmTranBA.scanQrcode?wpNo=NOWK&procCode=")).endsWith("/TFrmTranBA"));
        assertTrue(get("TFrmTranBA").body().contains("没有找到派工单号：NOWK"));
    }

    @Test
    public void workPlansOfOneOrderMergeAndArePickedOnce() throws Exception {
        String tbNo = appendWithTwoLines();
        // Two plans, A and B, for the same order line, each making 1 of BFG.
        String wp = "BWM" + System.currentTimeMillis();
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,Num_,DeptCode_) values "
                + "('100001',?,1,curdate(),'BOD1',1,1,'BD1'),('100001',?,1,curdate(),'BOD1',1,1,'BD1')", wp + "A", wp + "B");
        String pick = "select PickNum_ from PartStock where CorpNo_='100001' and Code_='BP1'";
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            double before = ParamQuery.open(handle, pick).getDouble("PickNum_");
            // Ticking both plans at once: 2 of BP1 each are merged into one BP1 line of 4, and
            // PickNum_ of BP1 rises by that 4 once.
            click(get("TFrmTranBA.searchProPlan").body(), "加入领料单", "items", wp + "A`", "items", wp + "B`");
            // each work order makes 1 of BFG: 2 of BP1, merged into one line of 4 and picked once
            assertEquals(4, ParamQuery.open(handle, "select Num_ from TranC2B where CorpNo_='100001' and TBNo_=? "
                    + "and PartCode_='BP1' and OrdNo_='BOD1'", tbNo).getDouble("Num_"), 0.0001);
            assertEquals(before + 4, ParamQuery.open(handle, pick).getDouble("PickNum_"), 0.0001);
        }
    }

    @Test
    public void lotNumbersAreUsedOnConfirm() throws Exception {
        // Clears earlier BP3 lots so BL1 is the only lot the import can offer on a rerun.
        sql("delete from t_lotno_detail where CorpNo_='100001' and PartCode_='BP3'");
        // BL1 holds 100 with none used, so UsedNum_ after the confirm shows exactly what the list
        // took.
        sql("insert into t_lotno_detail (CorpNo_,TB_,TBNo_,TBDate_,PartCode_,LotNo_,CWCode_,Num_,UsedNum_,SrcNo_,Status_) "
                + "values ('100001','AB','BAB1',curdate(),'BP3','BL1','仓库',100,0,'',1)");
        String tbNo = appendWithTwoLines();
        // The import page offers each lot as part`lot`warehouse.
        assertTrue(get("TFrmTranBA.importLotNo?tbNo=" + tbNo).body().contains("BP3`BL1`仓库"));
        post("TFrmTranBA.importLotNo_BA", "opera", tbNo, "tbNos", "BP3`BL1`仓库");
        // Confirming with the lot attached books 1 against BL1's UsedNum_.
        assertTrue(get("TFrmTranBA.modify?tbNo=" + tbNo + "&status=1").body().contains("领料单状态更新成功！"));
        try (AppSession session = new AppSession()) {
            assertEquals(1, ParamQuery.open(new Handle(session), "select UsedNum_ from t_lotno_detail where TBNo_='BAB1'")
                    .getDouble("UsedNum_"), 0.0001);
        }
        // a lot-managed part without a lot number may not be confirmed
        String other = appendWithTwoLines();
        // BP3 added by hand carries no lot number, so the confirm below is refused.
        post("TFrmTranBA.selectProduct", "partCode", "BP3");
        assertTrue(get("TFrmTranBA.modify?tbNo=" + other + "&status=1").body().contains("已启用批号管理，批号不允许为空！"));
        // the scan box of 扫描批号 posts the scanned lot to appendLotNoDetail (the lot's receipt is not in force)
        String page = get("TFrmTranBA.scanLotNo").body();
        assertTrue(page.contains("<form method=\"post\" action=\"TFrmTranBA.appendLotNoDetail\"><label>扫描条码</label>"
                + " <input type=\"text\" name=\"barcode\""), page);
        post("TFrmTranBA.appendLotNoDetail", "barcode", "BL1");
        page = get("TFrmTranBA.scanLotNo").body();
        assertTrue(page.contains("该商品批号不存在可以添加的明细！"), page);
        // a scanned lot is saved from the scan page with the quantity typed there
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,UseLotNo_,UseLotNumber_) values "
                + "('100001','BP4','扫描批号件','E','PCS',1,1,1)");
        // UseLotNumber_ set to 1 as well as UseLotNo_ for BP4, whose lot BL4 holds 50.
        sql("insert into t_lotno_detail (CorpNo_,TB_,TBNo_,TBDate_,PartCode_,LotNo_,CWCode_,Num_,UsedNum_,SrcNo_,Status_) "
                + "values ('100001','AB','BAB4',curdate(),'BP4','BL4','仓库',50,0,'',1)");
        String third = appendWithTwoLines();
        post("TFrmTranBA.importLotNo_BA", "opera", third, "tbNos", "BP4`BL4`仓库");
        get("TFrmTranBA.appendLotNoDetail?barcode=BL4");
        // The quantity typed on the scan page is written to the BP4 line of the list, checked in
        // TranC2B next.
        assertTrue(click(get("TFrmTranBA.scanLotNo").body(), "保存", "Num__1", "4").body().contains("保存成功"));
        try (AppSession session = new AppSession()) {
            assertEquals(4, ParamQuery.open(new Handle(session), "select Num_ from TranC2B where TBNo_=? and PartCode_='BP4'", third)
                    .getDouble("Num_"), 0.0001);
        }
    }

    @Test
    public void twoLotsSelectedAreEachRecordedOnce() throws Exception {
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,UseLotNo_) values "
                + "('100001','BP5','双批号件','F','PCS',1,1)");
        // Two lots of BP5 with different quantities, 5 and 3, so each can be told apart in the
        // result.
        sql("insert into t_lotno_detail (CorpNo_,TB_,TBNo_,TBDate_,PartCode_,LotNo_,CWCode_,Num_,UsedNum_,SrcNo_,Status_) values "
                + "('100001','AB','BAB7',curdate(),'BP5','BL7','仓库',5,0,'',1),('100001','AB','BAB8',curdate(),'BP5','BL8','仓库',3,0,'',1)");
        String tbNo = appendWithTwoLines();
        post("TFrmTranBA.selectProduct", "partCode", "BP5");
        get("TFrmTranBA.updateLotNo?partCode=BP5&whCode=" + java.net.URLEncoder.encode("仓库", "UTF-8") + "&tbNo=" + tbNo);
        // Importing both lots records each once against this list with its full quantity: BL7 5
        // and BL8 3.
        click(get("TFrmTranBA.selectLotNo").body(), "导入", "tbNos", "BL7", "tbNos", "BL8");
        try (AppSession session = new AppSession()) {
            DataSet ds = ParamQuery.open(new Handle(session), "select LotNo_,Num_ from t_lotno_detail where TBNo_=? order by LotNo_", tbNo);
            assertEquals("[BL7 5.0, BL8 3.0]", ds.records().stream().map(r -> r.getString("LotNo_") + " " + r.getDouble("Num_"))
                    .toList().toString());
        }
    }
}
