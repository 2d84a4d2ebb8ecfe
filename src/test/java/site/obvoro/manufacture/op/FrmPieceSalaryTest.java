/*
 * Checks piece-rate salary: recalculating from the detail page, the per-staff detail rows, the
 * monthly summary, the Excel export and the page's error messages. The seed data puts the rates on
 * department S001 and the confirmed daily report OPS1 on S0010001, gives two positions with
 * coefficients 1 and 1.5, and adds lot lines for SP1. A recalculation runs at most once per 10
 * minutes, so unlock deletes the Redis guard key before each recalculate that must run. Every test
 * expects SE1's month to stay at 128, however often the report is processed.
 */
package site.obvoro.manufacture.op;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.other.MemoryBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.BufferType;
import site.obvoro.manufacture.TestProgram;
import site.obvoro.manufacture.op.entity.SalaryCalculateEntity;
import site.obvoro.manufacture.op.queue.QueueSalaryCalculate;

/**
 * 计件薪资结算汇总: recalculation through the queue from the detail page (rates found on the
 * parent department, quality weights from the lot lines, shares by position), the detail, the
 * monthly summary, the export; the code's own messages on mistakes.
 */
public class FrmPieceSalaryTest {
    /**
     * The date is fixed when the class loads; the recalculation range is its month, which contains
     * the curdate() report.
     */
    private static final FastDate today = new FastDate();

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','S001','薪资车间'),('100001','S0010001','薪资一组')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values "
                + "('100001','SP1','薪资螺丝','M5','PCS'),('100001','SP2','薪资垫片','6mm','PCS')");
        sql("insert ignore into phr_position (CorpNo_,Code_,Name_,PostCoefficient_) values "
                + "('100001','SW1','普工',1),('100001','SW2','组长',1.5)");
        sql("insert ignore into p_hr (CorpNo_,Code_,Name_,Position_) values "
                + "('100001','SE1','计件甲','SW1'),('100001','SE2','计件乙','SW2')");
        // the rates are set for the parent department S001
        sql("insert into ProcDeputeH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,ProcCode_,Status_,Final_) values "
                + "('100001','CE','CES1',curdate(),'S001','SPR',1,1)");
        sql("insert into ProcDeputeB (CorpNo_,TBNo_,It_,PartCode_,OriUP_,QualityA_,QualityB_,QualityC_,"
                + "FlowCapacity_,FlowStart_,FlowEnd_,Final_) values ('100001','CES1',1,'SP1',2,1,0.5,0,1,0,1000,1),"
                + "('100001','CES1',2,'SP2',1,1,1,0,1.5,0,1000,1)");
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,Status_,Final_) values "
                + "('100001','OPS1',curdate(),'S0010001',1,1)");
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,PartCode_,ProcCode_,Num_,OutNum_,StaffCodes_,OrdNo_) values "
                + "('100001','OPS1',1,'SP1','SPR',90,90,'SE1,SE2','ODS1'),('100001','OPS1',2,'SP2','SPR',40,40,'SE1','ODS2')");
        // SP1's 90 pieces split into lots: 80 with Reject_ 1 are paid at QualityA_ 1, and 10 with
        // Reject_ 2 at QualityB_ 0.5.
        sql("insert into t_proday_detail (CorpNo_,TBNo_,LotNo_,PartCode_,OrdNo_,Num_,Reject_) values "
                + "('100001','OPS1','LS1','SP1','ODS1',80,1),('100001','OPS1','LS2','SP1','ODS1',10,2)");
    }

    /**
     * Posts this month's first and last day and returns the redirect target, not the page.
     */
    private static String recalculate() throws Exception {
        return location(post("FrmPieceSalary.recalculate", "start_time_", today.toMonthBof().toString(), "end_time_",
                today.toMonthEof().toString(), "opera", ""));
    }

    @Test
    public void recalculateDetailSummary() throws Exception {
        unlock();
        // The recalculate button submits form1 to FrmPieceSalary.recalculate.
        String page = get("FrmPieceSalary.detail?staff_code_=&staff_name_=").body();
        assertTrue(page.contains("<form method=\"post\" action=\"\" id=\"form1\">")
                && page.contains("form=\"form1\" name=\"opera\" value=\"\" formaction=\"FrmPieceSalary.recalculate\""), page);

        assertTrue(recalculate().endsWith("/FrmPieceSalary.detail"));
        page = get("FrmPieceSalary.detail").body();
        // SP1: 90 made, 80 good x1 + 10 accepted x0.5 at 2 a piece = 170, shared 1 : 1.5; SP2: 40 x 1 x 1.5 = 60
        assertTrue(page.contains("重新计算中，请等待"), page);
        // The 170 is split by the position coefficients: 170 × 1 / 2.5 = 68 for SE1 and 170 × 1.5
        // / 2.5 = 102 for SE2.
        assertTrue(page.contains("<td>薪资一组</td><td>计件甲</td><td>薪资螺丝，M5</td><td>2</td><td>90</td><td>68</td>")
                && page.contains("<td>计件乙</td><td>薪资螺丝，M5</td><td>2</td><td>90</td><td>102</td>")
                && page.contains("<td>计件甲</td><td>薪资垫片，6mm</td><td>1</td><td>40</td><td>60</td>"), page);
        String key = page.replaceAll("(?s).*SvrPieceSalary.searchDetail&amp;exportKey=(\\w+).*", "$1");
        assertTrue(get("FrmPieceSalary.exportExcel?service=SvrPieceSalary.searchDetail&exportKey=" + key).headers()
                .firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));

        // a second click within 10 minutes is refused
        recalculate();
        assertTrue(get("FrmPieceSalary.detail").body().contains("每10分钟只能点1次"));

        String ym = today.getYearMonth();
        page = post("FrmPieceSalary", "submit", "search", "staff_code_", "", "start_ym_", ym, "end_ym_", ym).body();
        // SE1's month is 68 + 60 = 128, SE2's is 102, and each name links to its own detail.
        assertTrue(page.contains("<td>计件甲</td><td>128</td>") && page.contains("<td>计件乙</td><td>102</td>")
                && page.contains("FrmPieceSalary.detail?staff_code_=SE1&amp;"), page);
        assertTrue(post("FrmPieceSalary", "submit", "search", "staff_code_", "", "start_ym_", "", "end_ym_", ym).body()
                .contains("起始年月不允许为空！"));
    }

    @Test
    public void recalculatingAgainReversesFirst() throws Exception {
        unlock();
        // The dates are empty, so the recalculation is refused and the error appears on the detail
        // page.
        post("FrmPieceSalary.recalculate", "start_time_", "", "end_time_", "");
        assertTrue(get("FrmPieceSalary.detail").body().contains("起始日期不允许为空！"));
        // each recalculation takes back what the last one wrote, so the month stays at 128
        for (int i = 0; i < 2; i++) {
            unlock();
            recalculate();
        }
        String ym = today.getYearMonth();
        String page = post("FrmPieceSalary", "submit", "search", "staff_code_", "SE1", "start_ym_", ym, "end_ym_", ym).body();
        assertTrue(page.contains("<td>计件甲</td><td>128</td>") && page.contains("总薪资: <strong>128.0"), page);
    }

    @Test
    public void aReportProcessedTwiceIsCountedOnce() throws Exception {
        unlock();
        recalculate();
        // the queue may take a confirmed report once more
        try (AppSession session = new AppSession()) {
            // OPS1 is put on the local queue again with status 1, as a repeat delivery.
            new QueueSalaryCalculate().appendToLocal(new Handle(session), new SalaryCalculateEntity().setTbNo("OPS1").setStatus(1));
        }
        String ym = today.getYearMonth();
        String page = post("FrmPieceSalary", "submit", "search", "staff_code_", "SE1", "start_ym_", ym, "end_ym_", ym).body();
        assertTrue(page.contains("<td>计件甲</td><td>128</td>"), page);
        assertTrue(get("FrmPieceSalary.detail").body().contains("<td>计件甲</td><td>薪资垫片，6mm</td><td>1</td><td>40</td><td>60</td>"));
    }

    @Test
    public void aTopDepartmentWithoutRatesIsCalculated() {
        // no rates for the report's department S002 nor a parent above it: the lines take no rate, nothing stops
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,Status_,Final_) values "
                + "('100001','OPS3',curdate(),'S002',1,1)");
        // Neither S002 nor staff SE3 appears in the seed data, yet execute still returns true.
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,PartCode_,ProcCode_,Num_,OutNum_,StaffCodes_,OrdNo_) values "
                + "('100001','OPS3',1,'SP1','SPR',5,5,'SE3','ODS3')");
        try (AppSession session = new AppSession()) {
            assertTrue(new QueueSalaryCalculate().execute(new Handle(session),
                    new SalaryCalculateEntity().setTbNo("OPS3").setStatus(1)));
        }
    }

    private static void unlock() {
        try (Jedis jedis = JedisFactory.getJedis()) {
            // The key is built from the form buffer type, the session's user code and the detail
            // form's name; deleting it clears the 10-minute guard.
            jedis.del(MemoryBuffer.buildKey(BufferType.getUserForm, ServerConfig.getProperty("session.userCode"),
                    "FrmPieceSalary.detail"));
        }
    }
}
