/*
 * Calls the production-progress services on two lines of one production order directly, through
 * LocalService, without the web pages. It checks that a finish date naming a missing line writes
 * nothing to any line, and that a valid pair of lines gets the date on both. It also checks a
 * remark saved on one line.
 */
package site.obvoro.manufacture.mk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.LocalService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 生产进度 services of the production order lines: remarks, and finish dates saved all or none.
 */
public class TAppProProcessTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // The order's lines are removed and inserted again, so the count of lines holding the date
        // starts at 0 on each run.
        sql("delete from OrdB where TBNo_='MKT17P01'");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,MakeNum_) values ('100001','MKT17P01',1,'P1',5),('100001','MKT17P01',2,'P2',5)");
    }

    @Test
    public void finishDateAllOrNone() {
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            LocalService svr = new LocalService(handle, "TAppProProcess.updateFinishDate");
            svr.dataIn().head().setValue("FinishDate_", "2026-01-31");
            svr.dataIn().append().setValue("TBNo_", "MKT17P01").setValue("It_", 1);
            svr.dataIn().append().setValue("TBNo_", "MKT17P01").setValue("It_", 9);
            assertEquals("找不到 MKT17P01-9 的单据明细！", svr.exec() ? "" : svr.message());
            // The count covers both lines, so 0 means all-or-none and 2 means both lines were set.
            String sql = "select count(*) as n from OrdB where TBNo_='MKT17P01' and FinishDate_='2026-01-31'";
            assertEquals(0, ParamQuery.open(handle, sql).getInt("n"));

            svr = new LocalService(handle, "TAppProProcess.updateFinishDate");
            svr.dataIn().head().setValue("FinishDate_", "2026-01-31");
            svr.dataIn().append().setValue("TBNo_", "MKT17P01").setValue("It_", 1);
            svr.dataIn().append().setValue("TBNo_", "MKT17P01").setValue("It_", 2);
            assertTrue(svr.exec(), svr.message());
            assertEquals(2, ParamQuery.open(handle, sql).getInt("n"));

            // The remark service takes line keys and values in the body rows, with no head.
            svr = new LocalService(handle, "TAppProProcess.updateRemark");
            svr.dataIn().append().setValue("TBNo_", "MKT17P01").setValue("It_", 2).setValue("Remark_", "已结");
            assertTrue(svr.exec(), svr.message());
            assertEquals("已结", ParamQuery.open(handle, "select Remark_ from OrdB where TBNo_='MKT17P01' and It_=2").getString("Remark_"));
        }
    }
}
