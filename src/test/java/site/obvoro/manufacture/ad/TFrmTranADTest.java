/*
 * Drives the finished-goods receipt form through HTTP requests and direct local service calls,
 * then checks the database rows that each step leaves behind. TestProgram is started once before
 * all tests, and start() seeds a shared department, two parts and a warehouse for company 100001.
 * Each test builds its own orders and receipts, numbered from the clock, so tests neither clash
 * nor rely on each other's rows. Page steps run in order on one form, which remembers the open
 * receipt between requests. query and status each open their own AppSession and close it before
 * returning.
 */
package site.obvoro.manufacture.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.stock.StockServices;
import site.obvoro.manufacture.TestProgram;

/**
 * 完工入库单: add by hand with two lines, modify, delete a line, confirm (stock in) and cancel; the
 * rules that confirming rests on (order in-quantity, closed orders, empty body, closed months); the lock of
 * daily reports, of its own company only.
 */
public class TFrmTranADTest {

    @BeforeAll
    public static void start() throws Exception {
        // The program must be running before any sql() or page call; "insert ignore" skips rows
        // that already exist, so reruns against the same database do not fail. TA1's InUP_ of 2 is
        // the price the confirm test relies on.
        TestProgram.start();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','TDA','入库测试部')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_) values "
                + "('100001','TA1','入库件一','A','PCS',2),('100001','TA2','入库件二','B','PCS',1)");
        sql("insert ignore into StockCWList (CorpNo_,CWCode_,Name_) values ('100001','仓库','主仓')");
    }

    /**
     * Opens and closes a session for each lookup, so reads see rows committed by earlier page
     * requests and service calls. The returned DataSet sits on its first record, so callers read
     * the first row directly and call next() for later ones.
     */
    private static DataSet query(String sql, Object... params) {
        try (AppSession session = new AppSession()) {
            return ParamQuery.open(new Handle(session), sql, params);
        }
    }

    /**
     * Reads the on-hand quantity of a part in company 100001, so a test can compare stock before
     * and after a confirm or cancel.
     */
    private static double stock(String partCode) {
        return query("select Stock_ from PartStock where CorpNo_='100001' and Code_=?", partCode).getDouble("Stock_");
    }

    /**
     * Calls the status service in-process rather than through a page, and returns its ServiceSign.
     * Callers check isOk() or compare message() with the exact refusal text.
     */
    private static ServiceSign status(String tbNo, int status) {
        try (AppSession session = new AppSession()) {
            return StockServices.TAppTranAD.update_status.callLocal(new Handle(session),
                    DataRow.of("TBNo_", tbNo, "Status_", status));
        }
    }

    @Test
    public void addModifyConfirmCancel() throws Exception {
        // Without a department the first step redirects to department selection instead of
        // creating a document.
        assertTrue(location(get("TFrmTranAD.appendStep1")).endsWith("/SelectDeptInfo"));
        String modify = location(get("TFrmTranAD.appendHead?deptCode=TDA"));
        assertTrue(modify.contains("TFrmTranAD.modify?tbNo=AD"), modify);
        // The document number is everything after "tbNo=" (five characters). Later steps reuse it
        // to find rows in TranC2H and TranC2B.
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        assertTrue(get("TFrmTranAD.modify?tbNo=" + tbNo).body().contains("入库测试部"));

        assertTrue(location(post("TFrmTranAD.selectProduct", "partCode", "TA1", "partCode", "TA2")).endsWith("TFrmTranAD.modify"));
        String page = get("TFrmTranAD.modify").body();
        assertTrue(page.contains("已添加商品至单据 " + tbNo) && page.contains("入库件二，B"), page);
        assertTrue(post("TFrmTranAD.modify", "opera", "save", "Remark_", "R-" + tbNo, "Num__1", "10", "Num__2", "4")
                .body().contains("完工入库单保存成功！"));
        // Saving a body row whose It_ is not on the document is refused with the missing line
        // number.
        assertTrue(post("TFrmTranAD.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":[{\"It_\":9}]}")
                .body().contains("找不到序号为 9 的记录"));
        assertTrue(get("TFrmTranAD.deleteBody?it=2").body().contains("删除成功！"));

        double before = stock("TA1");
        // 生效 goes through the check (生效检测), which lists the line received over its production quantity (none, as
        // it is on no order) and confirms with its own 生效
        page = click(get("TFrmTranAD.modify").body(), "生效").body();
        // Both parts of the check are needed: the heading, and TA1's row with its quantity of 10.
        assertTrue(page.contains("有如下几项的 入库数量 大于 生产数量") && page.contains("<td>入库件一，A</td><td>10</td>"), page);
        assertTrue(location(click(page, "生效")).endsWith("TFrmTranAD.modify"));
        assertTrue(get("TFrmTranAD.modify").body().contains("单据生效成功！"));
        assertEquals(before + 10, stock("TA1"), 0.001);
        DataSet head = query("select Status_,TOriAmount_,TNum_ from TranC2H where CorpNo_='100001' and TBNo_=?", tbNo);
        assertEquals(1, head.getInt("Status_"));
        // 20 is 10 received times TA1's InUP_ of 2.
        assertEquals(20, head.getDouble("TOriAmount_"), 0.001);
        // Confirming an already confirmed receipt is refused, and the stock stays as it is.
        assertTrue(get("TFrmTranAD.modify?status=1").body().contains("不可以重复确认单据！"));

        // Status 0 cancels the confirm, and the stock check below shows the 10 pieces taken back
        // out.
        assertTrue(get("TFrmTranAD.modify?status=0").body().contains("完工入库单状态更新成功！"));
        assertEquals(before, stock("TA1"), 0.001);
        page = post("TFrmTranAD", "submit", "search", "TBNo_", tbNo, "Status_", "0").body();
        assertTrue(page.contains(tbNo + " (草稿)") && page.contains("入库测试部"), page);
    }

    @Test
    public void importFromOrderAndDailyReport() throws Exception {
        // The clock-based suffix gives each run new order numbers. Only OrdH and OrdB inserts here
        // are plain inserts, so they must not repeat.
        String ordNo = "OI" + System.currentTimeMillis() % 100000000;
        sql("insert ignore into CusInfo (CorpNo_,Code_,Name_) values ('100001','TDC','入库客户')");
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,CusCode_,Final_) values ('100001',?,curdate(),'TDC',1)", ordNo);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,MakeNum_,OriUP_,MakeUP_,Final_) values "
                + "('100001',?,1,'TA1',10,3.5,2.8,1),('100001',?,2,'TA2',6,1,1,1)", ordNo, ordNo);
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,Final_) values ('100001',?,curdate(),'TDA',1)", "P" + ordNo);
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,PartCode_,ProcCode_,Num_,OriUP_) values "
                + "('100001',?,1,?,2,'TA2','TPA',7,1),('100001',?,2,?,2,'TA2','TPB',5,3)", "P" + ordNo, ordNo, "P" + ordNo, ordNo);
        String modify = location(get("TFrmTranAD.appendHead?deptCode=TDA"));
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("TFrmTranAD.modify?tbNo=" + tbNo);

        // 从订单导入 prices the line at the order line's MakeUP_ (not its selling price OriUP_); 从生产报工单导入
        // takes the searched process's line
        String page = get("TFrmTranAD.searchODToAD").body();
        // A checkbox value is the order number and the order line, joined by "|".
        assertTrue(click(page, "加入单据明细", "chkPartCode", ordNo + "|1").body().contains("添加成功!"));
        page = post("TFrmTranAD.searchOPToAD", "submit", "search", "ProcCode_", "TPA").body();
        assertTrue(click(page, "加入单据明细", "chkPartCode", ordNo + "|2").body().contains("添加成功!"));
        DataSet lines = query("select OriUP_,Num_ from TranC2B where CorpNo_='100001' and TBNo_=? order by It_", tbNo);
        assertEquals(2.8, lines.getDouble("OriUP_"), 0.001);
        lines.next();
        assertEquals(7, lines.getDouble("Num_"), 0.001);
    }

    @Test
    public void importTwoOrderLinesOfOneProduct() throws Exception {
        String ordNo = "OS" + System.currentTimeMillis() % 100000000;
        sql("insert ignore into CusInfo (CorpNo_,Code_,Name_) values ('100001','TDC','入库客户')");
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,CusCode_,Final_) values ('100001',?,curdate(),'TDC',1)", ordNo);
        // Both order lines are for TA1, with make quantities 10 and 6 at the same price.
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,MakeNum_,MakeUP_,Final_) values "
                + "('100001',?,1,'TA1',10,2,1),('100001',?,2,'TA1',6,2,1)", ordNo, ordNo);
        String modify = location(get("TFrmTranAD.appendHead?deptCode=TDA"));
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("TFrmTranAD.modify?tbNo=" + tbNo);

        // each order line keeps its own row, so adding line 2 again is refused
        String page = get("TFrmTranAD.searchODToAD").body();
        assertTrue(click(page, "加入单据明细", "chkPartCode", ordNo + "|1").body().contains("添加成功!"));
        assertTrue(click(page, "加入单据明细", "chkPartCode", ordNo + "|2").body().contains("添加成功!"));
        assertTrue(click(page, "加入单据明细", "chkPartCode", ordNo + "|2").body().contains("已经存在不允许添加"));
        DataSet lines = query("select OrdIt_,Num_ from TranC2B where CorpNo_='100001' and TBNo_=? order by It_", tbNo);
        assertEquals(2, lines.size());
        lines.next();
        assertEquals(2, lines.getInt("OrdIt_"));
        assertEquals(6, lines.getDouble("Num_"), 0.001);
    }

    @Test
    public void emptyDepartmentIsRefused() throws Exception {
        // An empty department code sends the user back to the list instead of creating a document.
        // The error then shows on that list page.
        assertTrue(location(get("TFrmTranAD.appendHead?deptCode=")).endsWith("/TFrmTranAD"));
        assertTrue(get("TFrmTranAD").body().contains("部门名称不存在，请检查您的输入或退出系统再试一次！"));
    }

    @Test
    public void lockingDailyReportsOfItsOwnCompanyOnly() {
        // Clearing OPLK1 first keeps the fixed report number reusable across runs.
        sql("delete from ProDayH where TBNo_='OPLK1'");
        // Both companies get a report with the same number, unlocked, so the check below shows
        // which company's row was touched.
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,lock_) values ('100001','OPLK1',curdate(),0),('100002','OPLK1',curdate(),0)");
        // The receipts point to the report through ManageNo_, which is how the lock finds the
        // report.
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_) values ('100001','AD','ADLK1',curdate(),'OPLK1'),"
                + "('100002','AD','ADLK1',curdate(),'OPLK1')");
        DataSet dataIn = new DataSet();
        // Status_ true asks the service to set the lock. Naming company 100002 in the head is
        // refused, because the session is not that company.
        dataIn.head().setValue("CorpNo_", "100002").setValue("Status_", true);
        dataIn.append().setValue("TBNo_", "ADLK1");
        ServiceSign lock = new ServiceSign("TAppTranAD.updateLock");
        try (AppSession session = new AppSession()) {
            assertEquals("不允许修改其它公司别的数据！", lock.callLocal(new Handle(session), dataIn).message());
            dataIn.head().setValue("CorpNo_", "100001");
            assertTrue(lock.callLocal(new Handle(session), dataIn).isOk());
        }
        // group_concat over rows with lock_=1 gives exactly "100001", so the other company's
        // report stayed unlocked.
        assertEquals("100001", query("select group_concat(CorpNo_) as c from ProDayH where TBNo_='OPLK1' and lock_=1").getString("c"));
    }

    @Test
    public void confirmingWritesTheOrderInQuantity() {
        String ordNo = "OT" + System.currentTimeMillis() % 100000000;
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,MakeNum_,InNum_,MKFinish_,Final_) values "
                + "('100001',?,1,'TA1',10,4,0,1),('100001',?,2,'TA2',10,0,2,1)", ordNo, ordNo);
        String ad = "A" + ordNo;
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,WHCode_,Status_,Final_,ManageNo_) values "
                + "('100001','AD',?,curdate(),'TDA','仓库',0,0,''),('100001','AD',?,curdate(),'TDA','仓库',0,0,'')",
                ad + "1", ad + "2");
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,CWCode_,OrdNo_,OrdIt_) values "
                + "('100001',?,1,'TA1',6,2,'仓库',?,1)", ad + "1", ordNo);

        // the in-quantity reaches the make quantity: the order line is finished, and open again on cancel
        assertTrue(status(ad + "1", 1).isOk());
        DataSet ord = query("select InNum_,MKFinish_ from OrdB where CorpNo_='100001' and TBNo_=? and It_=1", ordNo);
        // 4 already received plus 6 on this receipt equals MakeNum_ 10.
        assertEquals(10, ord.getDouble("InNum_"), 0.001);
        assertEquals(1, ord.getInt("MKFinish_"));
        assertTrue(status(ad + "1", 0).isOk());
        ord = query("select InNum_,MKFinish_ from OrdB where CorpNo_='100001' and TBNo_=? and It_=1", ordNo);
        assertEquals(4, ord.getDouble("InNum_"), 0.001);
        assertEquals(0, ord.getInt("MKFinish_"));

        // a closed order line, an empty body, a closed month, an unknown status are refused
        sql("update TranC2B set OrdIt_=2,PartCode_='TA2' where CorpNo_='100001' and TBNo_=?", ad + "1");
        assertEquals(String.format("订单单号 %s-2 已结案！", ordNo), status(ad + "1", 1).message());
        assertEquals("单身记录为空，不允许确认单据！", status(ad + "2", 1).message());
        assertEquals("错误的调用方式，NewStatus = 5", status(ad + "2", 5).message());
        // Closing a month makes confirming refused. The row is removed in finally, so a failed
        // assertion cannot leave the month closed for later tests.
        sql("insert into aclocked (CorpNo_,YM_) values ('100001','209912')");
        try {
            assertTrue(status(ad + "2", 1).message().contains("已结账"));
        } finally {
            sql("delete from aclocked where CorpNo_='100001' and YM_='209912'");
        }
        // Status -1 voids the draft, after which confirming it is refused.
        assertTrue(status(ad + "2", -1).isOk());
        assertEquals("不可以确认已作废单据！", status(ad + "2", 1).message());
    }

    @Test
    public void monthlyCalculationAndExport() throws Exception {
        String ordNo = "OM" + System.currentTimeMillis() % 100000000;
        String product = "F" + ordNo, material = "M" + ordNo;
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('100001',?,'损耗成品','P','PCS'),"
                + "('100001',?,'损耗材料','C','KG')", product, material);
        sql("insert into OrdH (CorpNo_,TBNo_,CusCode_,Final_) values ('100001',?,'',1)", ordNo);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,MakeNum_,Final_) values ('100001',?,1,?,5,1)", ordNo, product);
        sql("insert into BOMH (CorpNo_,TBNo_,CusCode_) values ('100001',?,'')", "B" + ordNo);
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_) values ('100001',?,?)", "B" + ordNo, product);
        // The BOM needs 3 of the material per 1 product (AssNum_ 3 over BaseNum_ 1).
        sql("insert into BOML1 (CorpNo_,TBNo_,PartCode_,AssNum_,BaseNum_,Final_) values ('100001',?,?,3,1,1)", "B" + ordNo, material);
        // The receipt is already confirmed (Status_ 1) and dated inside the month posted as ym
        // below.
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('100001','AD',?,'2001-02-03',1)", "A" + ordNo);
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OrdNo_,OrdIt_,WKNo_) values ('100001',?,1,?,5,?,1,'WK')",
                "A" + ordNo, product, ordNo);
        String page = post("TFrmTranAD.calculateMonth", "submit", "1", "ym", "200102", "partCode", product).body();
        // 15 is the 5 products received times 3 of material each.
        assertTrue(page.contains("损耗材料，C") && page.contains("<td>15</td>"), page);
        // The export link is cut out of the page, and its escaped "&amp;" is turned back into "&"
        // before it is requested.
        String export = page.replaceAll("(?s).*href=\"(TFrmTranAD.exportCalculateMonth[^\"]*)\".*", "$1").replace("&amp;", "&");
        assertTrue(get(export).headers().firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));
        // An empty year-month is refused with a message instead of a result.
        assertTrue(post("TFrmTranAD.calculateMonth", "submit", "1", "ym", "").body().contains("年月不允许为空！"));
    }

    @Test
    public void monthlyCalculationSumsASharedMaterial() throws Exception {
        String ordNo = "OX" + System.currentTimeMillis() % 100000000, material = "M" + ordNo;
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('100001',?,'共用材料','C','KG')", material);
        sql("insert into OrdH (CorpNo_,TBNo_,CusCode_,Final_) values ('100001',?,'',1)", ordNo);
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('100001','AD',?,'1999-04-03',1)", "A" + ordNo);
        // two products, each with the material in its BOM (1 and 2 per piece), 5 of each received
        for (int i = 1; i <= 2; i++) {
            String product = "F" + i + ordNo, bom = "B" + i + ordNo;
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('100001',?,'成品','P','PCS')", product);
            sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,MakeNum_,Final_) values ('100001',?,?,?,5,1)", ordNo, i, product);
            sql("insert into BOMH (CorpNo_,TBNo_,CusCode_) values ('100001',?,'')", bom);
            sql("insert into BOMB (CorpNo_,TBNo_,PartCode_) values ('100001',?,?)", bom, product);
            sql("insert into BOML1 (CorpNo_,TBNo_,PartCode_,AssNum_,BaseNum_,Final_) values ('100001',?,?,?,1,1)", bom, material, i);
            sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OrdNo_,OrdIt_,WKNo_) values ('100001',?,?,?,5,?,?,'WK')",
                    "A" + ordNo, i, product, ordNo, i);
        }
        // The filter is by material (subCode) this time, not by product, so both products' uses
        // are gathered.
        String page = post("TFrmTranAD.calculateMonth", "submit", "1", "ym", "199904", "subCode", material).body();
        // The two uses of the material add up: 5 × 1 + 5 × 2 = 15.
        assertTrue(page.contains("共用材料，C") && page.contains("<td>15</td>"), page);
    }
}
