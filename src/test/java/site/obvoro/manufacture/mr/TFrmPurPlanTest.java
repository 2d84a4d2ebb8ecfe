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

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 采购计划: the orders to plan, replacement parts (choose, add, replace in the order's
 * materials), purchase orders by supplier, outsourcing order (DB); the code's own checks.
 */
public class TFrmPurPlanTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        MrData.insert();
        TestProgram.sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,SupCode_) values "
                + "('100001','RM3','替代材料','M3','PCS',4,'RS1')");
        TestProgram.sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_,TakeNum_,Finish_) values "
                + "('100001','ROD1',1,'RM2',10,0,0)");
    }

    private static DataSet query(String sql, Object... params) {
        try (AppSession session = new AppSession()) {
            return ParamQuery.open(new Handle(session), sql, params);
        }
    }

    @Test
    public void planReplacePurchase() throws Exception {
        String page = post("TFrmPurPlan", "submit", "search", "DateFrom_", "2000-01-01", "DateTo_", "2099-12-31", "ToDA_", "0",
                "CusCode_", "RC1").body();
        assertTrue(page.contains("ROD1 (已生效)") && page.contains("ROD2 (已生效)"), page);

        page = post("TFrmPurPlan.selectReplaceProduct?partCode=RM2", "submit", "search", "SearchText_", "替代").body();
        assertTrue(page.contains("value=\"RM3\"") && !page.contains("value=\"RM1\""), page);
        assertTrue(location(post("TFrmPurPlan.appendReplacePartCode", "partCode", "RM2")).endsWith("selectReplaceProduct"));
        assertTrue(get("TFrmPurPlan.selectReplaceProduct").body().contains("请勾选需要新增的替换材料"));
        assertTrue(location(post("TFrmPurPlan.appendReplacePartCode", "partCode", "RM2", "tbNos", "RM3"))
                .endsWith("TFrmPurPlan.replacePartCode"));
        // the check box of replacePart holds only the part code: ticked without a quantity, it counts as 0
        String part = "TFrmPurPlan.replacePart";
        HttpResponse<String> none = click(get(part + "?ordNo=ROD1&partCode=RM2&ordIt=1").body(), "替换", "checkBoxName", "RM3");
        assertTrue(location(none).endsWith(part), none.body());
        assertTrue(get(part).body().contains("替换数量必须大于0！"));

        // 12 of the 10 needed may not be replaced; 4 may
        String back = "TFrmPurPlan.replacePartCode";
        String replace = get(back + "?ordNo=ROD1&partCode=RM2&ordIt=1").body();
        assertTrue(location(click(replace, "替换", "checkBoxName", "RM3`0", "ReplaceNum__1", "12")).endsWith(back));
        assertTrue(location(click(replace, "替换", "checkBoxName", "RM3`0", "ReplaceNum__1", "4"))
                .contains("TFrmPurPlan.modifyPur?tbNo=ROD1"));
        DataSet ml = query("select PartCode_,NeedNum_ from MakeListB where OrdNo_='ROD1' order by UID_");
        assertEquals(6, ml.records().get(0).getDouble("NeedNum_"));
        assertEquals("RM3", ml.records().get(1).getString("PartCode_"));

        // the caption 建议采购 of a material's plan is a link to the part's MRP
        page = get("TFrmPurPlan.updatePlanNum?tbNo=ROD1&partCode=RM3&ordIt=1").body();
        assertTrue(page.contains("<a href='PartInfoMRP?code=RM3'>建议采购</a>"), page);
        page = get("TFrmPurPlan.modifyPur?tbNo=ROD1").body();
        assertTrue(click(page, "保存", "ReqNum__1", "7").body().contains("保存成功！"));
        assertEquals(1, query("select count(*) as n from MakeListB where OrdNo_='ROD1' and ReqNum_=7").getInt("n"));
        assertTrue(location(click(page, "生成订单", "items", "RM2`abc`1")).endsWith("TFrmPurPlan.modifyPur"));
        click(page, "生成订单", "items", "RM2`5`1", "items", "RM3`4`2", "items", "RM2`1`3");
        DataSet pur = query("select h.SupCode_,h.ManageNo_,b.PartCode_,b.Num_,b.OriUP_ from PurH h inner join PurB b on "
                + "b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where b.OrdNo_='ROD1' and h.TB_='DA' order by b.UID_");
        assertEquals(2, pur.size());
        assertEquals("RS1", pur.getString("SupCode_"));
        assertEquals(6, pur.records().get(0).getDouble("Num_"));
        assertEquals(4, pur.records().get(1).getDouble("OriUP_"));

        post("TFrmPurPlan.createDB");
        assertTrue(get("TFrmPurPlan.modifyPur").body().contains("供应商不能为空！"));
        post("TFrmPurPlan.createDB?supCode=RS1");
        DataSet db = query("select b.PartCode_,b.Num_,b.ODNo_ from PurH h inner join PurB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "where h.TB_='DB' and h.MakeNo_='ROD1' order by b.It_");
        assertEquals(3, db.size());
        assertEquals(10, db.getDouble("Num_"));
        assertEquals("ROD1", db.getString("ODNo_"));

        // a part added from the product list goes back to the order's materials page
        HttpResponse<String> added = post("TFrmPurPlan.selectProduct", "partCode", "RM1");
        assertTrue(location(added).endsWith("TFrmPurPlan.modifyPur"), added.body());
        // 导入BOM keeps the materials once some are bought
        click(get("TFrmPurPlan.modifyPur").body(), "导入BOM");
        assertTrue(get("TFrmPurPlan.modifyPur").body().contains("此订单存在已转采购的用料明细，不允许重新进行BOM展开！"));

        // with the DB confirmed to a supplier of an outsourcing warehouse, 生成调拨单 posts the ticked lines to createAH
        TestProgram.sql("update PurH set Status_=1 where TB_='DB' and MakeNo_='ROD1'");
        TestProgram.sql("update SupInfo set CWCode_='RW1' where Code_='RS1'");
        TestProgram.sql("insert into PartStockCW (CorpNo_,Code_,RepairedCW_) values ('100001','RW1',1)");
        TestProgram.sql("update OrdH set WHCode_='RW1' where TBNo_='ROD1'");
        page = get("TFrmPurPlan.modifyPur?tbNo=ROD1").body();
        assertTrue(page.contains("form=\"form2\" name=\"opera\" value=\"\" formaction=\"TFrmPurPlan.createAH\">生成调拨单</button>"), page);
        // 建议调拨->调拨数量 saves the transfer suggested for RM1 (its need less the outsourcing warehouse's stock, which
        // is the order's own warehouse, so its own open need of 1 is taken off that stock)
        assertTrue(click(page, "建议调拨-&gt;调拨数量").body().contains("保存成功！"));
        String rm1 = "select PurStatus_,Finish_,ReqNum_,TransNum_ from MakeListB where OrdNo_='ROD1' and PartCode_='RM1'";
        assertEquals(2, query(rm1).getDouble("TransNum_"));
        post("TFrmPurPlan.createAH", "tbNo", "ROD1", "RDCode", "", "opera", "", "items", "RM1`0`0");
        assertTrue(get("TFrmPurPlan.modifyPur").body().contains("TFrmTranAH.modify?tbNo=AH"));

        // the ticked line 标识为不需采购 and 手动结案 (opera 2), then 待转采购 and 未结案 (opera 0) again
        click(page, "标识为不需采购", "items", "RM1`0`0");
        click(page, "标识为手动结案", "items", "RM1`0`0");
        assertEquals("2 2", query(rm1).getInt("PurStatus_") + " " + query(rm1).getInt("Finish_"));
        click(page, "标识为待转采购", "items", "RM1`0`0");
        click(page, "标识为未结案", "items", "RM1`0`0");
        assertEquals("0 0", query(rm1).getInt("PurStatus_") + " " + query(rm1).getInt("Finish_"));
        // 建议采购->请购数量, then 需求数量->请购数量 save RM1's suggested 2, then its need 1; RM3, bought, keeps 7
        assertTrue(click(get("TFrmPurPlan.modifyPur?tbNo=ROD1").body(), "建议采购-&gt;请购数量").body().contains("保存成功！"));
        assertEquals(2, query(rm1).getDouble("ReqNum_"));
        assertTrue(click(get("TFrmPurPlan.modifyPur?tbNo=ROD1").body(), "需求数量-&gt;请购数量").body().contains("保存成功！"));
        assertEquals(1, query(rm1).getDouble("ReqNum_"));
        assertEquals(1, query("select count(*) as n from MakeListB where OrdNo_='ROD1' and ReqNum_=7").getInt("n"));
    }

    /** For corp 240001 both copies give a kit MlOrdNum + NeedNum_; 建议采购 gives a plain material its suggestion. */
    @Test
    public void kitCopiesOfCorp240001() throws Exception {
        TestProgram.sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,Class1_,Class2_) values "
                + "('240001','KM1','套件料','PCS','原材料','套件'),('240001','KM2','普通料','PCS','原材料','')");
        TestProgram.sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,Status_,Final_) values ('240001','OD','KOD1',curdate(),1,1)");
        TestProgram.sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,OrdNum_,NeedNum_,AppUser_) values "
                + "('240001','KOD1',1,'KM1',3,7,'10000101'),('240001','KOD1',1,'KM2',3,7,'10000101')");
        String sql = "select ReqNum_ from MakeListB where OrdNo_='KOD1' order by PartCode_";
        System.setProperty("session.corpNo", "240001");
        try {
            click(get("TFrmPurPlan.modifyPur?tbNo=KOD1").body(), "建议采购-&gt;请购数量");
            assertEquals("10 0", query(sql).records().get(0).getInt("ReqNum_") + " " + query(sql).records().get(1).getInt("ReqNum_"));
            click(get("TFrmPurPlan.modifyPur?tbNo=KOD1").body(), "需求数量-&gt;请购数量");
            assertEquals(10, query(sql).records().get(1).getDouble("ReqNum_"));
        } finally {
            System.clearProperty("session.corpNo");
        }
    }
}
