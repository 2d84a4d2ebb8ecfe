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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 排产计划: schedule an order's two lines, change department and dates, turn them into a
 * purchase order, turn another order into production orders and merge them, totals, subcontract a line;
 * the code's own messages on mistakes.
 */
public class TFrmMakePlanTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // insert ignore leaves existing departments, customer, supplier and parts in place.
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','MPD1','排产一部'),('100001','MPD2','排产二部')");
        sql("insert ignore into CusInfo (CorpNo_,Code_,ShortName_) values ('100001','MPC','排产客户')");
        sql("insert ignore into SupInfo (CorpNo_,Code_,ShortName_,Currency_) values ('100001','MPS','排产厂商','CNY')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,Class1_,PartSource_,SupCode_) values "
                + "('100001','MPP1','排产成品一','A','PCS',30,'成品',1,'MPS'),('100001','MPP2','排产成品二','B','PCS',0,'成品',1,'MPS')");
        // Both heads share customer MPC and manage number MPM, the values the merge search filters
        // on.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,DeptCode_,ManageNo_,Status_,Final_,OutDate_,WHCode_) values "
                + "('100001','OD','MPOD1',curdate(),'MPC','MPD1','MPM',1,1,curdate(),'仓库'),"
                + "('100001','OD','MPOD2',curdate(),'MPC','MPD1','MPM',1,1,curdate(),'仓库')");
        // MPOD2's lines are scheduled at 3 and 4 (ToMK_ 1); these become the production orders
        // merged later.
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,Final_,ToMK_) values "
                + "('100001','MPOD1',1,'MPP1','排产成品一','A','PCS',10,0,1,0),('100001','MPOD1',2,'MPP2','排产成品二','B','PCS',20,0,1,0),"
                + "('100001','MPOD2',1,'MPP1','排产成品一','A','PCS',3,3,1,1),('100001','MPOD2',2,'MPP1','排产成品一','A','PCS',4,4,1,1)");
        sql("insert into MakeListB (CorpNo_,OrdNo_,PartCode_,NeedNum_,TakeNum_) values ('100001','MPOD1','MPP2',6,1)");
        // MPOD1's MPP2 gets a stock of 4, which lowers its suggestion from 20 to 16 at the end.
        // MPP1 gets no PartStock row here, so its suggestion stays at the ordered 10.
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values ('100001','MPP2',4)");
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

    /** The quantity and status of each line of MPOD1 (MakeNum_ ToMK_). */
    private static String lines() {
        try (AppSession session = new AppSession()) {
            // Each entry is MakeNum_ then ToMK_, so "0.0 2" is a line of quantity 0 flagged 2.
            return ParamQuery.open(new Handle(session), "select MakeNum_,ToMK_ from OrdB where TBNo_='MPOD1' order by It_")
                    .records().stream().map(r -> r.getDouble("MakeNum_") + " " + r.getInt("ToMK_")).toList().toString();
        }
    }

    @Test
    public void scheduleBuyMerge() throws Exception {
        assertTrue(post("TFrmMakePlan", "submit", "search", "TBNo_", "MPOD1", "Process_", "-1", "ToMK_", "-1", "ToDA_", "-1")
                .body().contains("排产客户"));
        String page = get("TFrmMakePlan.modifyMake?tbNo=MPOD1").body();
        // 转采购单 is offered for a sales order (TB_ of its head)
        assertTrue(page.contains("TFrmMakePlan.createDA?tbNo=MPOD1"), page);
        assertTrue(page.contains("href=\"#udpateMakeDate\">设置交期</a>") && page.contains("action='TFrmMakePlan.updateMakeDate'"), page);
        assertTrue(click(page, "保存", "MakeNum__1", "8", "MakeNum__2", "16").body().contains("保存成功"));
        assertTrue(post("TFrmMakePlan.updateMakeNum", "data", "{\"body\":[{\"It_\":9,\"MakeNum_\":1}]}").body()
                .contains("订单 MPOD1-9 没有找到！"));

        // items holds the order numbers. The unknown code MPX is refused and MPD2 is accepted;
        // OrdH is later checked to hold MPD2.
        post("TFrmMakePlan.updateDept", "items", "MPOD1", "workDeptCode", "MPX");
        assertEquals("部门 MPX 不存在！", message("TFrmMakePlan"));
        post("TFrmMakePlan.updateDept", "items", "MPOD1", "workDeptCode", "MPD2");
        assertEquals("操作成功！", message("TFrmMakePlan"));
        // updateMakeDate names no order; its result is read back on MPOD1, the order opened by
        // modifyMake above. An empty production date is refused, and 2030-01-02 is then stored as
        // MakeDate_.
        post("TFrmMakePlan.updateMakeDate", "makeDate", "", "purDate", "");
        assertEquals("生产交期不允许为空！", message("TFrmMakePlan.modifyMake"));
        post("TFrmMakePlan.updateMakeDate", "makeDate", "2030-01-02", "purDate", "2030-01-01");
        assertEquals("更新成功！", message("TFrmMakePlan.modifyMake"));

        assertTrue(post("TFrmMakePlan.totalMakeList", "items", "MPOD1").body().contains("排产成品二，B"));

        get("TFrmMakePlan.createDA?tbNo=MPOD1");
        assertTrue(message("TFrmMakePlan.modifyMake").startsWith("外购产品或自制产品已生成采购订单"));

        // 转制令单: the production orders keep the order's customer, so the merge below finds them
        get("TFrmMakePlan.createMK?tbNo=MPOD2");
        assertEquals("该单 MPOD2 已排产商品已转MK单进行生产！", message("TFrmMakePlan.modifyMake"));
        // 合并 opens the merge dialog; its 确认 merges the ticked lines
        page = post("TFrmMakePlan.mergeMK", "submit", "search", "CusCode_", "MPC", "ManageNo_", "MPM",
                "DateFrom_", "2000-01-01", "DateTo_", "2099-12-31", "partClass", "成品").body();
        // Each merge row's value is order-line`1.
        assertTrue(page.contains("value=\"MPOD2-1`1\"") && page.contains("value=\"MPOD2-2`1\"")
                && page.contains("href=\"#updateMK\">合并</a>"), page);
        // One ticked line is refused; the merge needs lines of two orders or more.
        click(page, "确认", "items", "MPOD2-1`1", "NewManageNo_", "MPN");
        assertEquals("请勾选两张单以上的明细进行合并！", message("TFrmMakePlan.mergeMK"));
        // The two lines go into one new production order with manage number MPN, whose MakeNum_ is
        // 3 + 4 = 7.
        click(page, "确认", "items", "MPOD2-1`1", "items", "MPOD2-2`1", "NewManageNo_", "MPN", "newDeptCode", "MPD1");
        assertTrue(message("TFrmMakePlan.mergeMK").startsWith("已合并到新的生产订单"));

        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            DataSet ds = ParamQuery.open(handle, "select h.DeptCode_,h.MakeDate_,b.ToMK_,b.MakeNum_ from OrdH h inner join OrdB b "
                    + "on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.TBNo_='MPOD1' order by b.It_", handle.getCorpNo());
            // Only the first row of MPOD1 is checked: ToMK_ 2 and MakeNum_ 0 after the purchase
            // order, with the department and date set above.
            assertEquals("MPD2 2030-01-02 2 0.0", ds.getString("DeptCode_") + " " + ds.getString("MakeDate_") + " "
                    + ds.getInt("ToMK_") + " " + ds.getDouble("MakeNum_"));
            ds = ParamQuery.open(handle, "select b.PartCode_,b.Num_,b.OriUP_ from PurH h inner join PurB b on b.CorpNo_=h.CorpNo_ "
                    + "and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.SupCode_='MPS' order by b.It_", handle.getCorpNo());
            assertEquals("[MPP1 8.0 30.0, MPP2 16.0 0.0]", ds.records().stream().map(r -> r.getString("PartCode_") + " "
                    + r.getDouble("Num_") + " " + r.getDouble("OriUP_")).toList().toString());
            ds = ParamQuery.open(handle, "select b.MakeNum_ from OrdH h inner join OrdB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                    + "where h.CorpNo_=? and h.ManageNo_='MPN' and h.Status_=1", handle.getCorpNo());
            assertEquals(7, ds.getDouble("MakeNum_"));
        }

        // 转委外单 opens the supplier dialog; its 确认 makes the ticked lines a subcontract order
        page = get("TFrmMakePlan.modifyMake?tbNo=MPOD1").body();
        assertTrue(page.contains("href=\"#createDB\">转委外单</a>"), page);
        click(page.substring(page.indexOf("<div id='createDB'")), "确认", "items", "2", "newSupCode", "MPS");
        assertTrue(message("TFrmMakePlan.modifyMake").startsWith("订单已生成委外采购订单"), message("TFrmMakePlan.modifyMake"));
        // 标识为 待排产 (comboBox1 0), 确定: the ticked line 1, not to be made (ToMK_ 2), goes back to 待排产
        assertEquals("[0.0 2, 0.0 2]", lines());
        click(get("TFrmMakePlan.modifyMake?tbNo=MPOD1").body(), "确定", "items", "1", "comboBox1", "0");
        assertEquals("更新成功！", message("TFrmMakePlan.modifyMake"));
        assertEquals("[0.0 0, 0.0 2]", lines());
        // 建议生产->制令数量 schedules each line at its suggestion (MPP2: the 20 ordered less its stock of 4)
        assertTrue(click(get("TFrmMakePlan.modifyMake?tbNo=MPOD1").body(), "建议生产-&gt;制令数量").body().contains("保存成功"));
        // MPP1 is scheduled at its 10 and MPP2 at 20 - 4 = 16, both with ToMK_ 1.
        assertEquals("[10.0 1, 16.0 1]", lines());
    }
}
