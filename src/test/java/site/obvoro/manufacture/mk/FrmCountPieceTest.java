/*
 * Tests the piece-count report pages over HTTP. Setup seeds two workers and four WorkPiece rows
 * dated today. The first test walks the per-worker summary, that worker's per-day list, one day's
 * detail and the by-order views, and checks that each export link answers with an Excel content
 * type. The fourth row is unaudited, with 100 pieces and amount 50, so its absence from the
 * figures shows that only audited rows are counted. The second test checks the message for an
 * empty start date.
 */
package site.obvoro.manufacture.mk;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.FastDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 计件统计: audited piece work by worker, by day, in detail, by order, and the exports; only audited
 * records count; the code's own message on a mistake.
 */
public class FrmCountPieceTest {
    /**
     * Taken once and used both in the seeded rows and in every date filter, so the rows fall
     * inside the searched range.
     */
    private static final String today = new FastDate().getDate();

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        PieceData.insert();
        // Removes KH8 and KH9 rows left by earlier runs, so the totals asserted below count only
        // the rows inserted here.
        sql("delete from WorkPiece where CorpNo_='100001' and HCode_ in ('KH8','KH9')");
        sql("insert ignore into p_hr (CorpNo_,Code_,Name_,DeptCode_) values ('100001','KH8','统计甲','KD1'),"
                + "('100001','KH9','统计乙','KD2')");
        // The placeholders, in order, are: work date, line, part, worker, step, pieces, step wage,
        // amount, audited flag and remark.
        String insert = "insert into WorkPiece (CorpNo_,WorkDate_,TBNo_,It_,PartCode_,HCode_,ProcCode_,StepCode_,Num_,"
                + "StepWage_,Amount_,Final_,Remark_,UpdateDate_) values ('100001',?,'ODK1',?,?,?,'KC1',?,?,?,?,?,?,now())";
        // KH8's two audited rows give 10 + 20 = 30 pieces and 5 + 4 = 9 in amount, the >30< and
        // >9< cells checked below.
        sql(insert, today, 1, "KP1", "KH8", "KS1", 10, 0.5, 5, true, "白班");
        sql(insert, today, 2, "KP2", "KH8", "KS2", 20, 0.2, 4, true, "");
        sql(insert, today, 1, "KP1", "KH9", "KS1", 6, 0.5, 3, true, "");
        // If this unaudited row were counted, KH9 would show 6 + 100 = 106 pieces instead of 6.
        sql(insert, today, 1, "KP1", "KH9", "KS1", 100, 0.5, 50, false, "未审核");
    }

    @Test
    public void byWorkerDayDetailAndOrder() throws Exception {
        String page = post("FrmCountPiece", "submit", "search", "DateFrom_", today, "DateTo_", today,
                "WorkerCode_", "KH8").body();
        // Each check includes the > and < around a value, so it matches a whole cell's text and
        // not a digit inside a longer number.
        assertTrue(page.contains("统计甲") && page.contains("计件部") && page.contains(">30<") && page.contains(">9<"), page);
        assertTrue(excel(page, "FrmCountPiece.export"));

        page = get("FrmCountPiece.detailByHCode?WorkerCode_=KH9").body();
        assertTrue(page.contains("统计乙") && page.contains(">6<") && !page.contains(">106<"), page);
        // Links in the page have & escaped as &amp;, so the expected href is written that way.
        assertTrue(page.contains("FrmCountPiece.detail?WorkDate_=" + today + "&amp;WorkerCode_=KH9"));
        assertTrue(excel(page, "FrmCountPiece.exportDetailByHCode"));

        page = get("FrmCountPiece.detail?WorkerCode_=KH8&WorkDate_=" + today).body();
        assertTrue(page.contains("计件螺丝，M4") && page.contains("计件打包") && page.contains("白班"), page);
        assertTrue(excel(page, "FrmCountPiece.exportDetail"));

        page = post("FrmCountPiece.countByOrder", "submit", "search", "DateFrom_", today, "DateTo_", today,
                "SearchText_", "ODK1").body();
        assertTrue(page.contains("FrmCountPiece.countByOrderDetail?tbNo=ODK1&amp;it=1") && page.contains(">100<"), page);
        page = get("FrmCountPiece.countByOrderDetail?tbNo=ODK1&it=1").body();
        assertTrue(page.contains("统计甲") && page.contains("统计乙") && page.contains("计件焊接"), page);
    }

    @Test
    public void emptyStartDateIsRefused() throws Exception {
        assertTrue(post("FrmCountPiece", "submit", "search", "DateFrom_", "", "DateTo_", today).body()
                .contains("起始日期不允许为空！"));
        post("FrmCountPiece", "submit", "search", "DateFrom_", today, "DateTo_", today);
    }

    /**
     * Cuts the first href that starts with link + "?" up to the next closing quote and >,
     * unescapes &amp;, fetches it and checks that Content-Type starts with the Excel type. A
     * missing header yields "" and so false. If the link is absent, indexOf returns -1 and
     * substring throws.
     */
    private static boolean excel(String page, String link) throws Exception {
        String url = page.substring(page.indexOf(link + "?"), page.indexOf("\">", page.indexOf(link + "?")));
        return get(url.replace("&amp;", "&")).headers().firstValue("Content-Type").orElse("")
                .startsWith("application/vnd.ms-excel");
    }
}
