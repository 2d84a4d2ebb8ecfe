/*
 * Tests the processing-cost statistics against data that start seeds. A final daily report OPQ9
 * has two lines of QC1 in process QP9, 10 and 20 pieces at price 1, tied to order ODQ9, watched by
 * QS9 and produced by QE9. A final quotation CEQ91 prices QC1 at 3 for the same dept and process.
 * The single test walks totals, export, line cost, the price update from the quotation, operator
 * details with a manual price change, production-staff totals and the scrap search. Each amount
 * asserted builds on the steps before it, so the order cannot change.
 */
package site.obvoro.manufacture.cd;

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
 * 加工费统计: totals by dept and process, line cost with details and the price update from the
 * quotation, operator details with the price change, scrap; the code's own messages on mistakes.
 */
public class TSchProcCostTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // Master rows use insert ignore and survive reruns, while the order, report and quotation
        // rows are deleted and inserted afresh so the amounts always start from the same numbers.
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','QD9','统计测试部'),('100001','QS9','作业员九')");
        sql("insert ignore into BOMProcess (CorpNo_,Code_,Name_) values ('100001','QP9','统计制程')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('100001','QC1','统计件','S','PCS')");
        sql("delete from OrdB where TBNo_='ODQ9'");
        sql("insert ignore into OrdH (CorpNo_,TBNo_,TBDate_,ManageNo_) values ('100001','ODQ9',curdate(),'MQ9')");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_) values ('100001','ODQ9',1,'QC1')");
        sql("delete from ProDayB where TBNo_='OPQ9'");
        sql("delete from ProDayH where TBNo_='OPQ9'");
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,TakeDept_,Status_,Final_) values "
                + "('100001','OPQ9',curdate(),'QD9','QD9',1,1)");
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,PartCode_,ProcCode_,OutNum_,OriUP_,Amount_,OrdNo_,OrdIt_,"
                + "WatchStaff_,StaffCodes_,Final_) values ('100001','OPQ9',1,'QC1','QP9',10,1,10,'ODQ9',1,'QS9','QE9',1),"
                + "('100001','OPQ9',2,'QC1','QP9',20,1,20,'ODQ9',1,'QS9','QE9',1)");
        sql("delete from ProcDeputeB where TBNo_='CEQ91'");
        sql("delete from ProcDeputeH where TBNo_='CEQ91'");
        sql("insert into ProcDeputeH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,ProcCode_,Status_,Final_) values "
                + "('100001','CE','CEQ91',curdate(),'QD9','QP9',1,1)");
        sql("insert into ProcDeputeB (CorpNo_,TBNo_,It_,PartCode_,OriUP_,Final_) values ('100001','CEQ91',1,'QC1',3,1)");
    }

    @Test
    public void costByLineAndStaff() throws Exception {
        String page = get("TSchProcCost").body();
        // 30 and 30 are the pieces (10 + 20) and the amounts (10 x 1 + 20 x 1) of both report
        // lines.
        assertTrue(page.contains("<td>统计测试部</td><td>统计制程</td><td>30</td><td>30</td>"), page);
        // The export key is read from the page's own export link; \w+ stops at the first character
        // that is not a letter, digit or underscore.
        assertTrue(get("TSchProcCost.exportExcel?service=TAppProcDepute.Search_ProcCost&exportKey="
                + page.replaceAll("(?s).*Search_ProcCost&amp;exportKey=(\\w+).*", "$1")).headers()
                .firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));

        // An empty procCode is refused with the code's message.
        assertTrue(get("TSchProcCost.lineCost?procCode=&procName=").body().contains("制程代码不允许为空"));
        assertTrue(get("TSchProcCost.lineCost?procCode=QP9&procName=统计制程&deptCode=QD9").body()
                .contains("<td>统计测试部</td><td>30</td><td>30</td>"));
        page = get("TSchProcCost.lineCostDetail?planDeptCode=QD9").body();
        assertTrue(page.contains("value=\"QP9`QC1`QD9`10.0`OPQ9`1\""), page);
        // the price of line 1 is taken from the final quotation: 10 x 3
        post("TSchProcCost.updateOriUP", "items", "QP9`QC1`QD9`10.0`OPQ9`1");
        page = get("TSchProcCost.lineCostDetail").body();
        assertTrue(page.contains("更新单价完成！") && page.contains("总金额: <strong>50.0"), page);
        // A post with no items gets the message asking to tick details.
        post("TSchProcCost.updateOriUP");
        assertTrue(get("TSchProcCost.lineCostDetail").body().contains("请先勾选需要更新单价的报工明细！"));

        assertTrue(get("TSchProcCost.statsByWatchStaff").body().contains("staffDetail?watchStaff=QS9"));
        page = get("TSchProcCost.staffDetail?watchStaff=QS9").body();
        // Both lines are watched by QS9, so the operator's total is also 50.
        assertTrue(page.contains("金额合计: <strong>50.0"), page);
        // the unit-price dialog's 确认 (its rows are ticked only where a corp plug-in adds footer buttons)
        assertTrue(location(click(page, "确认", "NewOriUP_", "2", "Remark_", "复核")).endsWith("TSchProcCost.staffDetail"));
        assertTrue(get("TSchProcCost.staffDetail").body().contains("请选择要变更单价的记录！"));
        // checkBoxName names a report line as number`line; an empty remark is refused before any
        // price changes.
        post("TSchProcCost.changeOriUP", "checkBoxName", "OPQ9`2", "newOriUP", "2", "oriUPRemark", "");
        assertTrue(get("TSchProcCost.staffDetail").body().contains("变更备注不允许为空！"));
        post("TSchProcCost.changeOriUP", "checkBoxName", "OPQ9`2", "newOriUP", "2", "oriUPRemark", "复核");
        page = get("TSchProcCost.staffDetail").body();
        assertTrue(page.contains("变更单价执行完成！") && page.contains("金额合计: <strong>70.0"), page);

        // QE9 produced both lines: 30 pieces and the same 70.
        assertTrue(post("TSchProcCost.statsByProduceStaff", "submit", "search", "StaffCode_", "QE9").body()
                .contains("<td>统计测试部</td><td>QE9</td><td>30</td><td>70</td>"));
        // The scrap search needs a dept; an empty one gets the message.
        assertTrue(post("TSchProcCost.searchSrcap", "submit", "search", "DeptCode_", "").body().contains("请选择部门查询！"));
    }
}
