/*
 * Drives the production-order pages through the test program's HTTP helpers. One test builds an
 * order of two parts, edits and confirms it, fetches its PDFs and turns its lines into a
 * subcontract order. The other turns a sales order's lines into production orders in part and in
 * full, and checks how the quantity left to convert changes. Setup rebuilds sales order ODT17001
 * with lines of 30 and 8 and deletes any rows that name it in CusPurNo_, so the remaining
 * quantities start fresh on each run.
 */
package site.obvoro.manufacture.mk;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 生产订单: add with two lines, modify, confirm, PDFs, create from a sales order, outsourcing; the code's own checks.
 */
public class TFrmTranMKTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("delete from OrdH where TBNo_='ODT17001'");
        sql("delete from OrdB where TBNo_='ODT17001' or CusPurNo_='ODT17001'");
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','TD1','测试部')");
        sql("insert ignore into supinfo (CorpNo_,Code_,Name_) values ('100001','T17S','外协厂')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values "
                + "('100001','T17P1','齿轮','Z20','PCS'),('100001','T17P2','轴承','6204','PCS')");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,DeptCode_,WHCode_,Status_,Final_) values "
                + "('100001','OD','ODT17001',curdate(),'T17C','TD1','仓库',1,1)");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,Final_) values "
                + "('100001','ODT17001',1,'T17P1','齿轮','Z20','PCS',30,1),('100001','ODT17001',2,'T17P2','轴承','6204','PCS',8,1)");
    }

    @Test
    public void addModifyConfirmPrint() throws Exception {
        // appendHead creates the header and redirects to its modify page. The new number is read
        // from that redirect.
        String modify = location(get("TFrmTranMK.appendHead"));
        assertTrue(modify.contains("TFrmTranMK.modify?tbNo=MK"), modify);
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("TFrmTranMK.modify?tbNo=" + tbNo);
        // The products are added to the order opened by the previous request, since no number is
        // posted.
        assertTrue(location(post("TFrmTranMK.selectProduct", "partCode", "T17P1", "partCode", "T17P2")).endsWith("TFrmTranMK.modify"));
        String page = get("TFrmTranMK.modify").body();
        assertTrue(page.contains("已添加商品至单据 " + tbNo) && page.contains("轴承，6204"), page);

        page = post("TFrmTranMK.modify", "opera", "save", "ManageNo_", "T17M", "MakeNum__1", "12", "MakeNum__2", "0").body();
        assertTrue(page.contains("生产订单保存成功！") && page.contains("value=\"12\""), page);
        // a line of quantity 0 may not be confirmed
        assertTrue(get("TFrmTranMK.modify?status=1").body().contains("序 2 数量必须大于0，不允许生效！"));
        get("TFrmTranMK.modifyBody?it=2");
        // Opening modifyBody with it=2 selects the line this post changes, to 4.
        post("TFrmTranMK.modifyBody", "opera", "save", "MakeNum_", "4", "Remark_", "急");
        // 生效 sets the status at once (the form's check is its sign-off, not a 生效检测 page)
        assertTrue(click(get("TFrmTranMK.modify").body(), "生效").body().contains("生产订单状态更新成功！"));
        assertTrue(get("TFrmTranMK.modify?status=1").body().contains("不可以重复确认单据！"));

        page = post("TFrmTranMK", "submit", "search", "TBNo_", tbNo, "Status_", "1").body();
        // The list shows the confirmed order with the total of its lines, 12 + 4 = 16, and its
        // ManageNo_.
        assertTrue(page.contains(tbNo + " (已生效)") && page.contains("<td>16</td>") && page.contains("T17M"), page);

        for (String pdf : new String[] { "printPTNotice", "printMaterial", "exportPdf" })
            assertTrue(get("TFrmTranMK." + pdf + "?tbNo=" + tbNo).body().startsWith("%PDF"), pdf);

        // 生成委外订单 opens the supplier dialog; its 确认 makes the ticked lines a subcontract order
        page = get("TFrmTranMK.searchMKToDB?tbNo=" + tbNo).body();
        assertTrue(page.contains("href=\"#createDB\">生成委外订单</a>"), page);
        // The first 确认 names a supplier that does not exist and must be refused. The second sends
        // both lines to T17S and must report a new DB order.
        click(page, "确认", "items", "1", "newSupCode", "T17X");
        assertTrue(get("TFrmTranMK.searchMKToDB").body().contains("没有找到厂商 T17X"));
        click(page, "确认", "items", "1", "items", "2", "newSupCode", "T17S");
        assertTrue(get("TFrmTranMK.searchMKToDB").body().contains("订单已生成委外采购订单，单号：<a href=\"FrmTranDB.modify?tbNo=DB"));
    }

    @Test
    public void createFromSalesOrder() throws Exception {
        // Each row's checkbox value is order`line`quantity left to convert, here the full 30 and
        // 8.
        String page = post("TFrmTranMK.changeODToMK", "submit", "search", "TBNo_", "ODT17001", "MKNos_", "false").body();
        assertTrue(page.contains("ODT17001`1`30") && page.contains("ODT17001`2`8"), page);
        // 转生产单 of the ticked lines, the first with the 转单数量 typed in its row
        click(page, "转生产单", "chkPartCode", "ODT17001`1`30", "RemainNum_1", "20", "chkPartCode", "ODT17001`2`8");
        page = get("TFrmTranMK.changeODToMK").body();
        assertTrue(page.contains("转生产单成功，单号为：") && page.contains("ODT17001`1`10") && !page.contains("ODT17001`2`"), page);
        // the production order takes the sales order's customer
        String mk = page.replaceAll("(?s).*转生产单成功，单号为：<a href=\"TFrmTranMK.modify\\?tbNo=(MK\\w+).*", "$1");
        assertTrue(get("TFrmTranMK.modify?tbNo=" + mk).body().contains("name=\"CusCode_\" value=\"T17C\""), mk);
        // 建议生产->转单数量 puts the suggested 7 (10 less the stock of 3) in the row, which 转生产单 then takes
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values ('100001','T17P1',3) on duplicate key update Stock_=3");
        page = click(page, "建议生产-&gt;转单数量").body();
        click(page, "转生产单", "chkPartCode", "ODT17001`1`7");
        assertTrue(get("TFrmTranMK.changeODToMK").body().contains("ODT17001`1`3"));

        // createMK with no ticked row and with a quantity of 0 must each leave their notice on the
        // conversion page.
        post("TFrmTranMK.createMK");
        assertTrue(get("TFrmTranMK.changeODToMK").body().contains("请先勾选需要转生产单的记录"));
        post("TFrmTranMK.createMK", "chkPartCode", "ODT17001`1`0");
        assertTrue(get("TFrmTranMK.changeODToMK").body().contains("订单 ODT17001-1 的转单数量必须大于0！"));
    }
}
