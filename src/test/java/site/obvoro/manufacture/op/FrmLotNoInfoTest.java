package site.obvoro.manufacture.op;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.sql;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 批号信息 (served at /forms/lotNoInfo and at /<corp>/lotNoInfo, the address of the lot labels' QR
 * codes): the lot's card and its link to the daily report; the code's own messages on mistakes.
 */
public class FrmLotNoInfoTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('100001','LP1','批号件','L1','PCS')");
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,Status_,Final_) values ('100001','OPL1',curdate(),'LD1',1,1)");
        // Two lots on one report; the card of LOT-2 shows its own 20 and its own worker.
        sql("insert into t_proday_detail (CorpNo_,TBNo_,LotNo_,PartCode_,Num_,Reject_,Worker_) values "
                + "('100001','OPL1','LOT-1','LP1',80,1,'作业员甲'),('100001','OPL1','LOT-2','LP1',20,2,'作业员乙')");
    }

    @Test
    public void blankLotNo() throws Exception {
        assertTrue(get("lotNoInfo?lotNo=").body().contains("批号不允许为空！"));
    }

    @Test
    public void lotCard() throws Exception {
        // the address of the lot label's QR code: <app.external>/<corp>/lotNoInfo?lotNo=
        String page = get("/100001/lotNoInfo?lotNo=LOT-2").body();
        // The card links to the daily report the lot was made on.
        assertTrue(page.contains("TFrmBOMDayProduce.modify?tbNo=OPL1") && page.contains("品名：批号件")
                && page.contains("数量：20") && page.contains("作业人员：作业员乙"), page);
        // A lot number with no row shows the code's own message.
        assertTrue(get("lotNoInfo?lotNo=LOT-9").body().contains("批号不存在！"));
    }
}
