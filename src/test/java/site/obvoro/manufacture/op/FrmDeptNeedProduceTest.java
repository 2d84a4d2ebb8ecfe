/*
 * Drives the department task search screen against a shared test database. The static setup seeds
 * one process, two parts, an order with two lines, BOM unit prices for that process, and one
 * report header and body that send both lines to department 10060002. Each test posts the search
 * form through the TestProgram helpers and checks the returned HTML for the task rows, the form
 * state or the screen's own messages. The first test inserts another report, so it changes what
 * later searches in this class return. The add-to-report test runs only when served() finds the
 * TAppODToTB class.
 */
package site.obvoro.manufacture.op;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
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
 * 生产任务查询: search a department's reported order lines for a process, with the unit price
 * of the BOM; the code's own messages on mistakes and on adding to a daily report.
 */
public class FrmDeptNeedProduceTest {

    @BeforeAll
    public static void start() throws Exception {
        // The server and database must be up before any seeding; every row inserted below is
        // shared by all three tests.
        TestProgram.start();
        sql("insert ignore into BOMProcess (CorpNo_,Code_,Name_) values ('100001','NP1','开料')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Remark_) values "
                + "('100001','NA1','桌子','1.2m','PCS','烤漆'),('100001','NA2','椅子','45cm','PCS','')");
        sql("insert ignore into OrdH (CorpNo_,TBNo_,TBDate_,ManageNo_,Final_) values ('100001','ODN1',curdate(),'MN1',1)");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,MakeNum_) values "
                + "('100001','ODN1',1,'NA1','桌子','1.2m','PCS',100),('100001','ODN1',2,'NA2','椅子','45cm','PCS',200)");
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('100001','BN1','NA1',1),('100001','BN2','NA2',1)");
        // The unit prices 1.5 and 0.8 for process NP1 are the values each task row shows in its
        // last cell.
        sql("insert into BOML2 (CorpNo_,TBNo_,ProcCode_,ProcUP_,Final_) values ('100001','BN1','NP1',1.5,1),"
                + "('100001','BN2','NP1',0.8,1)");
        // TakeDept_ 10060002 on this header is the department code every search in this class
        // uses.
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,TakeDept_,Status_,Final_) values "
                + "('100001','OPN1',curdate(),'10060001','10060002',1,1)");
        // The outputs 60 and 150, against MakeNum_ 100 and 200, are the second and third numbers
        // of the expected task rows.
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,PartCode_,ProcCode_,OutNum_,OrdNo_,OrdIt_,Final_) values "
                + "('100001','OPN1',1,'NA1','NP1',60,'ODN1',1,1),('100001','OPN1',2,'NA2','NP1',150,'ODN1',2,1)");
    }

    /**
     * Loads the class by name so the daily-report test can be skipped through assumeTrue instead
     * of failing when the class is absent.
     */
    private static boolean served() {
        try {
            Class.forName("site.obvoro.manufacture.op.services.TAppODToTB");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses a date range wide enough to hold curdate() and sets MKFinish_ to true. Returns only the
     * response body as HTML text.
     */
    private String search(String deptCode, String procCode) throws Exception {
        return post("FrmDeptNeedProduce", "submit", "search", "TBDate_From", "2000-01-01", "TBDate_To", "2099-12-31",
                "DeptCode_", deptCode, "ProcCode_", procCode, "MKFinish_", "true").body();
    }

    @Test
    public void searchTheDepartmentsTasks() throws Exception {
        String page = search("10060002", "NP1");
        // Each checkbox value joins order number, line number and process code with backticks. The
        // row cells read process name, made quantity 100, reported 60, 0, and BOM price 1.5.
        assertTrue(page.contains("value=\"ODN1`1`NP1\"") && page.contains("<td>开料</td><td>100</td><td>60</td><td>0</td><td>1.5</td>"), page);
        assertTrue(page.contains("value=\"ODN1`2`NP1\"") && page.contains("<td>200</td><td>150</td><td>0</td><td>0.8</td>"), page);
        // the process remark line of the part
        assertTrue(page.contains("烤漆"), page);
        // the search form posted as a browser posts it, in page order, with 只查未完成单据 ticked keeps it ticked
        java.util.List<String> form = new java.util.ArrayList<>(java.util.List.of("submit", "search", "DeptCode_", "10060002"));
        // Collects the value of each hidden or checkbox input named MKFinish_ on a freshly loaded
        // page, in page order. It adds one MKFinish_ pair for each to the posted form.
        java.util.regex.Matcher box = java.util.regex.Pattern.compile("<input type=\"(?:hidden|checkbox)\" name=\"MKFinish_\""
                + " value=\"(\\w+)\"").matcher(get("FrmDeptNeedProduce").body());
        while (box.find())
            form.addAll(java.util.List.of("MKFinish_", box.group(1)));
        page = post("FrmDeptNeedProduce", form.toArray(new String[0])).body();
        // However many MKFinish_ values are posted, the box must come back rendered as checked.
        assertTrue(page.contains("name=\"MKFinish_\" value=\"true\" checked"), page);
        // an order line already reported in full in this department is no longer a task
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,TakeDept_,Status_,Final_) values "
                + "('100001','OPN2',curdate(),'10060002','10060003',0,0)");
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,PartCode_,ProcCode_,OutNum_,OrdNo_,OrdIt_) values "
                + "('100001','OPN2',1,'NA1','NP1',60,'ODN1',1)");
        page = search("10060002", "NP1");
        assertFalse(page.contains("ODN1`1`NP1"), page);
        assertTrue(page.contains("ODN1`2`NP1"), page);
    }

    @Test
    public void addTheTasksToADailyReport() throws Exception {
        // Marks the test as skipped, not failed, when served() returns false.
        assumeTrue(served());
        String page = search("10060002", "NP1");
        // Ticks both task lines and fills the dialog with the receiving department, work type 1
        // and the warehouse before pressing 确认.
        click(page, "确认", "checkBoxName", "ODN1`1`NP1", "checkBoxName", "ODN1`2`NP1",
                "TakeDept", "10060003", "WorkType", "1", "WHCode", "仓库");
        // The outcome message is read from a fresh GET of the screen, not from the click's
        // response.
        page = get("FrmDeptNeedProduce").body();
        assertTrue(page.contains("已成功生成报工单"), page);
        // Because .* is greedy with (?s), the last tbNo=OP… on the page wins. If nothing matches,
        // the whole page comes back unchanged and the queries below find no header.
        String tbNo = page.replaceAll("(?s).*tbNo=(OP\\w+).*", "$1");
        try (AppSession session = new AppSession()) {
            DataSet head = ParamQuery.open(new Handle(session), "select * from ProDayH where TBNo_=?", tbNo);
            // The new header must carry the searched department as DeptCode_, work type 1 and the
            // chosen TakeDept_. Its body must hold exactly the two ODN1 lines.
            assertTrue(head.getString("DeptCode_").equals("10060002") && head.getInt("WorkType_") == 1
                    && head.getString("TakeDept_").equals("10060003"), head.toString());
            assertTrue(ParamQuery.open(new Handle(session), "select * from ProDayB where TBNo_=? and OrdNo_='ODN1'", tbNo)
                    .size() == 2);
        }
    }

    @Test
    public void mistakesShowTheCodesMessages() throws Exception {
        // An empty process code and a department code shorter than 8 characters are each refused
        // with the screen's own text.
        assertTrue(search("10060002", "").contains("制程不允许为空！"));
        assertTrue(search("1006", "NP1").contains("部门代码不允许小于8位"));
        // Posts appendToOP with no ticked line; the refusal shows on the next GET of the screen.
        post("FrmDeptNeedProduce.appendToOP");
        assertTrue(get("FrmDeptNeedProduce").body().contains("请先勾选需要生成报工单的明细"));
        // A search first puts the screen in the state that appendToOP works on. The post then
        // sends no receiving department, so it must be refused.
        search("10060002", "NP1");
        post("FrmDeptNeedProduce.appendToOP", "checkBoxName", "ODN1`2`NP1", "workType", "1", "whCode", "仓库");
        assertTrue(get("FrmDeptNeedProduce").body().contains("非最终制程，转出部门不允许为空！"));
    }
}
