/*
 * Drives the MRP plan pages over HTTP on the shared MrData rows, then reads the tables behind them
 * with direct queries. planFromOrderToPurchase takes one plan through its whole life in a fixed
 * order: adding an order, saving, confirming, editing the expanded materials, ordering and the
 * final refusals. Each step relies on the rows the step before left, so no step can be moved or
 * run alone. importAfterLineWithoutOrder builds a second plan whose stored lines name an order
 * with no head, then checks where an import places its new lines.
 */
package site.obvoro.manufacture.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * MRP计划: add from an order, modify, confirm (the BOM export queue expands the materials),
 * totals, detail: request quantities, copy, purchase flag, create purchase and production orders.
 */
public class FrmMrpBomTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // insert returns at once after its first call, so several test classes in one JVM share
        // one copy of the rows.
        MrData.insert();
    }

    /**
     * Each read opens and closes its own AppSession; every caller here keeps using the returned
     * DataSet after the session is closed.
     */
    private static DataSet query(String sql, Object... params) {
        try (AppSession session = new AppSession()) {
            return ParamQuery.open(new Handle(session), sql, params);
        }
    }

    @Test
    public void planFromOrderToPurchase() throws Exception {
        // appendHead answers with a redirect, and its target carries the new plan number after
        // tbNo=.
        String modify = location(get("FrmMrpBom.appendHead"));
        assertTrue(modify.contains("FrmMrpBom.modify?tbNo=MP"), modify);
        // The 5 skips the five characters of tbNo=, and everything after them is taken as the plan
        // number, so the target must end with it.
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("FrmMrpBom.modify?tbNo=" + tbNo);
        String page = get("FrmMrpBom.searchMK").body();
        // The same order is added twice from the same search page: the first add succeeds and the
        // second is refused as a duplicate, so ROD2's lines are in the plan once.
        assertTrue(click(page, "加入单据明细", "chkPartCode", "ROD2").body().contains("添加成功!"));
        assertTrue(click(page, "加入单据明细", "chkPartCode", "ROD2").body().contains("ROD2 已经存在不允许添加！"));
        // 2026-1-2 has no zero padding, and this save is expected to be refused on the date format
        // alone.
        assertTrue(post("FrmMrpBom.saveData", "data", "{\"head\":{\"tbno_\":\"" + tbNo + "\",\"tbdate_\":\"2026-1-2\"},\"body\":[]}")
                .body().contains("单据日期格式有误"));
        assertTrue(post("FrmMrpBom.saveData", "data", "{\"head\":{\"tbno_\":\"" + tbNo + "\",\"tbdate_\":\""
                + new cn.cerc.db.core.FastDate() + "\",\"manage_no_\":\"MG\"},\"body\":[{\"it_\":1,\"num_\":3}]}").body()
                .contains("保存成功！"));

        page = click(get("FrmMrpBom.modify").body(), "生效").body();
        assertTrue(page.contains("单据生效成功！") && page.contains("查看MRP计划"), page);
        // RP1 x 3 needs 6 RM1 and 3 RM2, RP2 x 4 needs 12 RM2 (level 1)
        DataSet detail = query("select part_code_,num_,status_ from t_mrp_bom_detail where mrp_no_=? order by mrp_it_,part_code_", tbNo);
        assertEquals(3, detail.size());
        assertEquals(6, detail.records().get(0).getDouble("num_"));
        assertEquals(12, detail.records().get(2).getDouble("num_"));
        page = post("FrmMrpBomTotal", "submit", "search", "mrp_no_", tbNo).body();
        // 21 is the sum 6 + 3 + 12 of the three detail rows.
        assertTrue(page.contains("<td>21</td><td>3</td>"), page);

        page = get("FrmMrpBomDetail.execute?mrpNo=" + tbNo + "&level=1&choose=true").body();
        // RM2: stock 10, the line of 12 lacks 2 and 2 are proposed
        assertTrue(page.contains("测试材料二，M2</td><td>1</td><td>10</td><td>2</td><td><input name=\"num__3\" value=\"12\"/>"), page);
        // Same ordering as detail, so tm1 is the RM1 line and tm2 the RM2 line of 12.
        DataSet uids = query("select UID_ from t_mrp_bom_detail where mrp_no_=? order by mrp_it_,part_code_", tbNo);
        String tm1 = uids.records().get(0).getString("UID_"), tm2 = uids.records().get(2).getString("UID_");
        // 建议采购->请购数量 saves the proposed 2 as the line's request
        assertTrue(click(page, "建议采购-&gt;请购数量").body().contains("保存成功！"));
        assertEquals(2, query("select reqNum_ from t_mrp_bom_detail where UID_=?", tm2).getDouble("reqNum_"));
        // Row 3 of the page is the RM2 line of 12, and its request goes from 2 to 5; the purchase
        // order later carries this 5.
        assertTrue(click(page, "保存", "reqNum__3", "5").body().contains("保存成功！"));
        get("FrmMrpBomDetail.copy?uid=" + tm1);
        // The copy's outcome is read from the next page load, not from the copy response.
        assertTrue(get("FrmMrpBomDetail?choose=true").body().contains("复制成功！"));
        // The copy is taken to be the row with the largest UID in the whole table, not only in
        // this plan.
        String copy = query("select max(UID_) as UID_ from t_mrp_bom_detail").getString("UID_");
        String choose = "FrmMrpBomDetail.execute?mrpNo=" + tbNo + "&level=1&choose=true";
        click(get(choose).body(), "标识为不需审核", "items", copy);
        assertTrue(get("FrmMrpBomDetail?choose=true").body().contains("操作成功！"));
        // Marking the copy 不需审核 stores pur_status_ 2.
        assertEquals(2, query("select pur_status_ from t_mrp_bom_detail where UID_=?", copy).getInt("pur_status_"));

        // Both tm2 and tm1 are ticked, yet the purchase order is expected to hold only RM2: one
        // line of 5 (the request saved above) at 3, RM2's InUP_ in MrData.
        click(get(choose).body(), "生成采购订单", "items", tm2, "items", tm1, "deptCode", "RD1");
        page = get("FrmMrpBomDetail?choose=true").body();
        assertTrue(page.contains("生成订单成功"), page);
        DataSet pur = query("select h.SupCode_,h.ManageNo_,b.PartCode_,b.Num_,b.OriUP_ from PurH h inner join PurB b on "
                + "b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.MakeNo_=?", tbNo);
        assertEquals(1, pur.size());
        assertEquals("RM2", pur.getString("PartCode_"));
        assertEquals(5, pur.getDouble("Num_"));
        assertEquals(3, pur.getDouble("OriUP_"));
        // a self-made material (BOM level 1..9) becomes a confirmed production order of its department
        TestProgram.sql("update PartInfo set BomLevel_=1,DeptCode_='RD1' where Code_='RM1'");
        click(get(choose).body(), "保存", "num__1", "6", "reqNum__1", "6");
        click(get(choose).body(), "生成订单", "items", tm1, "deptCode", "RD1");
        assertTrue(get("FrmMrpBomDetail?choose=true").body().contains("TFrmTranMK.modify?tbNo=MK"));
        DataSet mk = query("select h.DeptCode_,h.Status_,b.PartCode_,b.MakeNum_ from OrdH h inner join OrdB b on "
                + "b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.MakeNo_=? and h.TB_='MK'", tbNo);
        assertEquals("RD1", mk.getString("DeptCode_"));
        assertEquals(1, mk.getInt("Status_"));
        assertEquals(6, mk.getDouble("MakeNum_"));
        // Puts RM1 back to BomLevel_ 0 and no department, as MrData seeded it.
        TestProgram.sql("update PartInfo set BomLevel_=0,DeptCode_='' where Code_='RM1'");
        // an approved line may not go back to pending while its purchase order stands
        click(get(choose).body(), "标识为待审核", "items", tm2);
        assertTrue(get("FrmMrpBomDetail?choose=true").body().contains("该订单已生成如下订单，请先将订单作废再标识为待审核"));
        // 需求数量->请购数量 saves the need of the one line still 待审核; the others keep their requests
        assertTrue(click(get(choose).body(), "需求数量-&gt;请购数量").body().contains("保存成功！"));
        assertEquals("[6.0, 3.0, 5.0, 0.0]", query("select reqNum_ from t_mrp_bom_detail where mrp_no_=? order by UID_", tbNo)
                .records().stream().map(r -> r.getDouble("reqNum_")).toList().toString());
        // nothing left to order
        click(get(choose).body(), "生成采购订单", "items", tm2);
        assertTrue(get("FrmMrpBomDetail?choose=true").body().contains("没有可供生成的采购订单的内容！"));
        // the plan may not be revoked once a level 1 line was approved
        assertTrue(click(get("FrmMrpBom.modify").body(), "撤销").body().contains("已被标识为不需审核或者已审核，不允许撤销！"));
        // A search for status 1 still lists the plan with the manage number MG saved earlier.
        page = post("FrmMrpBom", "submit", "search", "tbno_", tbNo, "status_", "1").body();
        assertTrue(page.contains(tbNo) && page.contains("MG"), page);
    }

    @Test
    public void importAfterLineWithoutOrder() throws Exception {
        String modify = location(get("FrmMrpBom.appendHead"));
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        // line 2's order head is gone, so the plan is read back as lines 1 and 3
        TestProgram.sql("insert into t_mrp_bom_b (corp_no_,tbno_,it_,make_no_,make_it_,part_code_,num_) values "
                + "('100001',?,1,'ROD1',1,'RP1',10),('100001',?,2,'RODX',1,'RP1',1),('100001',?,3,'ROD1',2,'RP2',2)", tbNo, tbNo, tbNo);
        get("FrmMrpBom.modify?tbNo=" + tbNo);
        assertTrue(click(get("FrmMrpBom.searchMK").body(), "加入单据明细", "chkPartCode", "ROD2").body().contains("添加成功!"));
        assertEquals("[ROD1 RP2 2.0, ROD2 RP1 2.0, ROD2 RP2 4.0]", query("select make_no_,part_code_,num_ from t_mrp_bom_b "
                + "where tbno_=? and it_>1 order by it_", tbNo).records().stream()
                .map(r -> r.getString("make_no_") + " " + r.getString("part_code_") + " " + r.getDouble("num_")).toList().toString());
    }
}
