package site.obvoro.manufacture.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.post;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 生产预估欠料: the order lines with their dispatched quantities, remarks saved, the material
 * detail of a line (needs, dispatched needs, shortage).
 */
public class FrmMakeEstimateTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // MrData inserts its rows once per run, so every class using it shares them.
        MrData.insert();
    }

    @Test
    public void searchRemarkDetail() throws Exception {
        // MrData leaves MakeNum_ at 0; ROD1-1 shows 10 to make only after this.
        TestProgram.sql("update OrdB set MakeNum_=Num_ where TBNo_ in ('ROD1','ROD2')");
        String page = post("FrmMakeEstimate", "submit", "search", "TBNo_", "ROD1", "DateFrom", "2000-01-01", "DateTo",
                "2099-12-31").body();
        // ROD1-1 (10 to make) has a work order of 5
        assertTrue(page.contains("测试成品，A</td><td>台</td><td>10</td><td>5</td><td>未领料</td>"), page);
        // The TBNo_ filter keeps ROD2 off the page.
        assertTrue(!page.contains("ROD2"), page);

        // A save with no changed field is refused; the second save sends a remark for row 2.
        assertTrue(click(page, "保存").body().contains("未做任何改动，拒绝处理"));
        assertTrue(click(page, "保存", "Remark__2", "先做").body().contains("保存成功"));
        page = post("FrmMakeEstimate", "submit", "search", "TBNo_", "ROD1", "DateFrom", "2000-01-01", "DateTo", "2099-12-31").body();
        assertTrue(page.contains("先做"), page);

        // RP1 x 10: 20 RM1 and 10 RM2 (stock 10); 5 dispatched need 5 RM2
        page = get("FrmMakeEstimate.detail?tbNo=ROD1&it=1").body();
        assertTrue(page.contains("测试材料二，M2</td><td>10</td><td></td><td>10</td><td>5</td><td>0</td><td>10</td><td>0</td>"), page);
        assertTrue(get("FrmMakeEstimate.detail?tbNo=ROD1&it=9").body().contains("订单号 ROD1 序 9 不存在"));

        // + of a material with its own BOM (RE2 of RE1: 2 x RM1) shows the materials of that part
        TestProgram.sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('100001','RE1','预估成品','E','台'),"
                + "('100001','RE2','预估半品','E2','台')");
        TestProgram.sql("insert into PartStock (CorpNo_,Code_,Stock_) values ('100001','RE2',0)");
        TestProgram.sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('100001','REB1','RE1',1),('100001','REB2','RE2',1)");
        TestProgram.sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_,LoseRate_) values "
                + "('100001','REB1',1,'RE2',1,1,0),('100001','REB2',1,'RM1',2,1,0)");
        TestProgram.sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,MakeNum_,Final_) values ('100001','REO1',1,'RE1',3,3,1)");
        page = click(get("FrmMakeEstimate.detail?tbNo=REO1&it=1").body(), "+").body();
        // RM1 is only in RE2's BOM, so its row shows that the + expanded RE2.
        assertTrue(page.contains("测试材料一，M1</td><td>100</td>"), page);
    }
}
