package site.obvoro.manufacture.ba;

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
import cn.cerc.mis.core.AppSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.manufacture.TestProgram;

/**
 * 超领申请单: add from two picking-list lines and from a work order, change a number, confirm (creates a
 * draft picking list), and the code's own messages; 生产领料退回单 through its service: two lines, 生效 of its
 * page moves stock, the print shows them; a deleted line's place taken by the next line; from its page: back by
 * work order, back by picking list with a typed quantity, change a number, back by picking list a line with a
 * lot (退料扫描, 保存, 生效).
 */
public class FrmTranEOTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','ED1','超领部')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,BoxNum_) values "
                + "('100001','EP1','材料一','A','PCS',2,0),('100001','EP2','材料二','B','KG',3,5)");
        // a work order of the department (its picking done) for 2 of EFG, made of EP1
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('100001','EFG','超领成品','C','PCS')");
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,Num_,DeptCode_,ToBA_) values "
                + "('100001','EWK1',1,curdate(),'EOD1',1,5,'ED1',1)");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,ToMK_,Final_,Status_) values ('100001','OD','EOD1',curdate(),1,1,1)");
        sql("insert into OrdB (CorpNo_,TB_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,ToMK_,Final_) values "
                + "('100001','OD','EOD1',1,'EFG','超领成品','C','PCS',5,5,1,1)");
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('100001','BOM-EFG','EFG',1)");
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_) values ('100001','BOM-EFG',1,'EP1',1,1)");
        sql("insert ignore into StockNum (CorpNo_,YM_,PartCode_,CWCode_) values ('100001',?,'EP1','仓库'),('100001',?,'EP2','仓库')",
                new cn.cerc.db.core.Datetime().getYearMonth(), new cn.cerc.db.core.Datetime().getYearMonth());
        // a confirmed picking list of the department, whose line is given back by 按领料单退料
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,WHCode_,Status_) values "
                + "('100001','BA','BAEO5',curdate(),'ED1','仓库',1)");
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,CWCode_,OrdNo_,Final_) values ('100001','BAEO5',1,'EP2',6,'仓库','',1)");
        sql("delete from TranC2B where TBNo_='BAEO1'");
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,CWCode_,OrdNo_,Final_) values "
                + "('100001','BAEO1',1,'EP1',10,'仓库','',1),('100001','BAEO1',2,'EP2',20,'仓库','',1)");
    }

    @Test
    public void addImportConfirm() throws Exception {
        assertEquals("SelectDeptInfo", location(get("FrmTranEO.appendStep1")).replaceAll(".*/", ""));
        String modify = location(get("FrmTranEO.appendHead?deptCode=ED1"));
        assertTrue(modify.contains("FrmTranEO.modify?tbNo=EO"), modify);
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        assertTrue(get("FrmTranEO.modify?tbNo=" + tbNo).body().contains("超领部"));

        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("BANo_", tbNo);
            dataIn.append().setValue("TBNo_", "BAEO1").setValue("It_", 1).setValue("BackNum_", 2);
            dataIn.append().setValue("TBNo_", "BAEO1").setValue("It_", 2).setValue("BackNum_", 0);
            // a zero quantity is refused, and nothing is kept
            assertEquals("超领数量不允许为0！", ManufactureServices.SvrTranEO.importBAToEO.callLocal(handle, dataIn).message());
            dataIn.setValue("BackNum_", 5);
            assertTrue(ManufactureServices.SvrTranEO.importBAToEO.callLocal(handle, dataIn).isOk());
        }
        String page = get("FrmTranEO.modify?tbNo=" + tbNo).body();
        assertTrue(page.contains("材料一，A") && page.contains("材料二，B"), page);
        // from the page: 6 of the second line, and 2 more of the work order's EP1, as typed
        assertTrue(click(get("FrmTranEO.changeNumber").body(), "保存", "Num__2", "6").body().contains("保存成功"));
        assertTrue(location(click(get("FrmTranEO.exceedProPlan").body(), "确认", "items", "EWK1`0", "BackNum__1", "2"))
                .endsWith("FrmTranEO.modify"));
        assertTrue(get("FrmTranEO.modify").body().contains("添加成功！"));

        String pick = "select sum(PickNum_) PickNum_ from StockNum where CorpNo_='100001' and PartCode_='EP1' and CWCode_='仓库'";
        double before;
        try (AppSession session = new AppSession()) {
            before = ParamQuery.open(new Handle(session), pick).getDouble("PickNum_");
        }
        page = click(page, "生效").body();
        assertTrue(page.contains("单据生效成功！"), page);
        try (AppSession session = new AppSession()) {
            DataSet ba = ParamQuery.open(new Handle(session), "select b.PartCode_,b.Num_ from TranC2H h inner join TranC2B b "
                    + "on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.ManageNo_=? order by b.It_", tbNo);
            assertEquals(3, ba.size());
            assertEquals(6, ba.records().get(1).getDouble("Num_"));
            assertEquals(2, ba.records().get(2).getDouble("Num_"));
            // the picking list books its picking quantities: 2 and 2 of EP1 in 仓库
            assertEquals(before + 4, ParamQuery.open(new Handle(session), pick).getDouble("PickNum_"), 0.0001);
        }
        // a picking list made from it blocks the revoke
        assertTrue(click(page, "撤销").body().contains("请先作废领料单才允许撤销"));
        assertTrue(post("FrmTranEO.modify", "status", "1").body().contains("不可以重复确认单据！"));

        page = post("FrmTranEO", "submit", "search", "TBNo_", tbNo, "Status_", "1").body();
        assertTrue(page.contains(tbNo), page);
    }

    @Test
    public void pickingReturnService() throws Exception {
        String tbNo;
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            assertEquals("部门不存在，请重新选择！", ManufactureServices.SvrTranAM.append
                    .callLocal(handle, DataRow.of("DeptCode_", "")).message());
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("DeptCode_", "ED1").setValue("WHCode_", "仓库");
            dataIn.append().setValue("It_", 1).setValue("PartCode_", "EP1").setValue("Num_", 3);
            dataIn.append().setValue("It_", 2).setValue("PartCode_", "EP2").setValue("Num_", 4);
            var svr = ManufactureServices.SvrTranAM.append.callLocal(handle, dataIn);
            assertTrue(svr.isOk(), svr.message());
            tbNo = svr.dataOut().head().getString("TBNo_");
            assertTrue(tbNo.startsWith("AM"));
            assertTrue(click(get("FrmTranAM.modify?tbNo=" + tbNo).body(), "生效").body().contains("单据生效成功！"));
            DataSet h = ParamQuery.open(handle, "select Status_,TNum_ from TranC2H where CorpNo_='100001' and TBNo_=?", tbNo);
            assertEquals(1, h.getInt("Status_"));
            assertEquals(7, h.getDouble("TNum_"));
            assertEquals("不可以重复确认单据！", ManufactureServices.SvrTranAM.update_status
                    .callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 1)).message());
            assertTrue(ManufactureServices.SvrTranAM.update_status
                    .callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 0)).isOk());
            assertEquals("不可以重复撤消单据！", ManufactureServices.SvrTranAM.update_status
                    .callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 0)).message());
        }
        // its print link names no service: the print centre reads it through that of the print class
        assertEquals("FrmSendPrint", location(get("FrmTranAM.sendPrint?status=0&tbNo=" + tbNo + "&printClassName=TRptTranBASum"))
                .replaceAll(".*/", ""));
        String page = get("FrmSendPrint").body();
        assertTrue(page.contains("<td>ED1</td>") && page.contains("<td>EP2</td>"), page);

        // from the page: the work order's EP1 back (2, as typed), then 7 of it
        get(location(get("FrmTranAM.appendHead?deptCode=ED1")).replaceAll(".*/", ""));
        assertTrue(location(click(get("FrmTranAM.backProPlan").body(), "确认", "items", "EWK1`0", "BackNum__1", "2"))
                .endsWith("FrmTranAM.modify"));
        assertTrue(get("FrmTranAM.modify").body().contains("材料一，A"));
        assertTrue(click(get("FrmTranAM.changeNumber").body(), "保存", "Num__1", "7").body().contains("保存成功"));
        // 按领料单退料: the ticked picking line, with the 退料数量 typed in its row (5 of its 6)
        page = post("FrmTranAM.backPicking", "submit", "search", "TBNo_", "BAEO5").body();
        assertTrue(location(click(page, "加入领料退回单", "items", "BAEO5`6`1", "BackNum__1", "5")).endsWith("FrmTranAM.modify"));
        try (AppSession session = new AppSession()) {
            assertEquals(7, ParamQuery.open(new Handle(session), "select b.Num_ from TranC2H h inner join TranC2B b on "
                    + "b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.TB_='AM' and b.PartCode_='EP1' order by h.UID_ desc")
                    .getDouble("Num_"), 0.0001);
            assertEquals(5, ParamQuery.open(new Handle(session), "select b.Num_ from TranC2H h inner join TranC2B b on "
                    + "b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.TB_='AM' and b.PartCode_='EP2' order by h.UID_ desc")
                    .getDouble("Num_"), 0.0001);
        }
    }

    @Test
    public void pickingReturnDeleteLine() throws Exception {
        // a return's lines from a picking list (1) and a work plan (2, 3), their rows written in another order
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,WHCode_) values ('100001','AM','AMEO9',curdate(),'ED1','仓库')");
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,CWCode_,OrdNo_,WKNo_) values "
                + "('100001','AMEO9',3,'EP1',3,'仓库','ODE9','WKE9'),('100001','AMEO9',1,'EP1',1,'仓库','',''),"
                + "('100001','AMEO9',2,'EP1',2,'仓库','ODE9','WKE9')");
        get("FrmTranAM.modify?tbNo=AMEO9");
        assertTrue(get("FrmTranAM.deleteBody?it=2").body().contains("删除成功！"));
        try (AppSession session = new AppSession()) {
            DataSet ds = ParamQuery.open(new Handle(session), "select group_concat(concat_ws(',',It_,Num_,OrdNo_,WKNo_) "
                    + "order by It_ separator ';') Lines_ from TranC2B where TBNo_='AMEO9'");
            assertEquals("1,1.0000,,;2,3.0000,ODE9,WKE9", ds.getString("Lines_"));
        }
    }

    @Test
    public void pickingReturnLots() throws Exception {
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,UseLotNo_,UseLotNumber_) values "
                + "('100001','EP3','批号料','C','PCS',1,1)");
        sql("insert into t_lotno_detail (CorpNo_,TB_,TBNo_,PartCode_,LotNo_,CWCode_,Num_,SrcNo_,Status_) values "
                + "('100001','AB','ABEO1','EP3','LE1','仓库',9,'',1)");
        String tbNo;
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("DeptCode_", "ED1").setValue("WHCode_", "仓库");
            dataIn.append().setValue("It_", 1).setValue("PartCode_", "EP3").setValue("Num_", 2);
            tbNo = ManufactureServices.SvrTranAM.append.callLocal(handle, dataIn).dataOut().head().getString("TBNo_");
            sql("update TranC2B set LotNo_='LE1' where TBNo_=?", tbNo);
            // confirm, revoke, confirm again: the lot is recorded once, in force
            for (int status : new int[] { 1, 0, 1 })
                assertTrue(ManufactureServices.SvrTranAM.update_status
                        .callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", status)).isOk());
            DataSet lot = ParamQuery.open(handle, "select Num_,Status_ from t_lotno_detail where TBNo_=?", tbNo);
            assertEquals(1, lot.size());
            assertEquals(1, lot.getInt("Status_"));
        }
        get("FrmTranAM.modify?tbNo=" + tbNo);
        String page = get("FrmTranAM.scanBackPicking").body();
        assertTrue(page.contains("LE1"), page);
        // 保存 posts the edited quantity of the lot (the return is in force, so the code refuses it)
        assertTrue(click(page, "保存", "Num__1", "1").body().contains("当前领料单 " + tbNo + " 已生效，不允许进行此操作！"));

        // 按领料单退料 of a picking-list line with a lot: the draft's lot is listed by 退料扫描, saved as typed, and
        // 生效 records it once, in force
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,WHCode_,Status_,Final_) values "
                + "('100001','BA','BAEO3',curdate(),'ED1','仓库',1,1)");
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,CWCode_,LotNo_,Final_) values "
                + "('100001','BAEO3',1,'EP3',4,'仓库','LE1',1)");
        sql("insert into t_lotno_detail (CorpNo_,TB_,TBNo_,PartCode_,LotNo_,CWCode_,Num_,SrcNo_,Status_) values "
                + "('100001','BA','BAEO3','EP3','LE1','仓库',4,'ABEO1',1)");
        String am = location(get("FrmTranAM.appendHead?deptCode=ED1"));
        get(am.replaceAll(".*/", ""));
        assertTrue(location(click(get("FrmTranAM.backPicking").body(), "加入领料退回单", "items", "BAEO3`4`1"))
                .endsWith("FrmTranAM.modify"));
        page = get("FrmTranAM.scanBackPicking").body();
        assertTrue(page.contains("<td>LE1</td>"), page);
        assertTrue(click(page, "保存", "Num__1", "3").body().contains("保存成功"));
        get("FrmTranAM.scanBackPicking?submit=true");
        assertTrue(get("FrmTranAM.modify").body().contains("单据生效成功！"));
        try (AppSession session = new AppSession()) {
            DataSet lot = ParamQuery.open(new Handle(session), "select Num_,Status_ from t_lotno_detail where TBNo_=?",
                    am.replaceAll(".*tbNo=", ""));
            assertEquals("[3.0 1]", lot.records().stream().map(r -> r.getDouble("Num_") + " " + r.getInt("Status_")).toList()
                    .toString());
        }
    }
}
