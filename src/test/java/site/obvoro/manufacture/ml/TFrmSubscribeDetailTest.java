/*
 * Builds the material list of a two-line sales order from the BOMs of its products by calling
 * createMakeList directly. It then checks that list through the pages: search, substitution,
 * finishing. Last, it calls the stock refresh and transfer services directly and reads MakeListB
 * and TranAHB to check what they wrote. Each step works on the list the previous steps left, so
 * the order of the steps matters.
 */
package site.obvoro.manufacture.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.LocalService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.manufacture.TestProgram;

/**
 * 订单用料查询: the BOM of an order's two lines gives its material list, which is searched,
 * finished, replaced by a substitute, refreshed from stock and moved out by a transfer.
 */
public class TFrmSubscribeDetailTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_,CWCode_) values "
                + "('100001','SF1','订单成品一','A','PCS','成品',''),('100001','SF2','订单成品二','B','PCS','成品',''),"
                + "('100001','SM1','订单钢材','C','KG','原材料','仓库'),('100001','SM2','订单铝材','D','KG','原材料','仓库')");
        // The steel has only 3 in stock and the aluminium 50. The stock of 3 is what updateStock
        // must copy into the list.
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values ('100001','SM1',3),('100001','SM2',50)");
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('100001','SBOM1','SF1',1),('100001','SBOM2','SF2',1)");
        sql("insert into BOMH (CorpNo_,TBNo_,PartCode_,CusCode_,Status_,Final_) values "
                + "('100001','SBOM1','SF1','',1,1),('100001','SBOM2','SF2','',1,1)");
        // Each SF1 needs 2 of SM1 and each SF2 needs 1.
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_,Final_) values "
                + "('100001','SBOM1',1,'SM1',2,1,1),('100001','SBOM2',1,'SM1',1,1,1)");
        // SM2 is registered as a substitute for SM1, which lets replacePart offer it.
        sql("insert into PartReplace (CorpNo_,PartCode_,RePartCode_) values ('100001','SM1','SM2')");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_) values ('100001','OD','SOD1',curdate(),'C01',1,1)");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,ToMK_,Final_) values "
                + "('100001','SOD1',1,'SF1','订单成品一','A','PCS',5,5,1,1),('100001','SOD1',2,'SF2','订单成品二','B','PCS',4,4,1,1)");
    }

    @Test
    public void searchFinishReplaceTransfer() throws Exception {
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", "SOD1");
            // Makes the material rows from the order's lines and their BOMs. The rest of the test
            // depends on these rows.
            var svr = ManufactureServices.TAppMakePlan.createMakeList.callLocal(handle, dataIn);
            assertTrue(svr.isOk(), svr.dataOut().json());
        }
        // the two lines' BOMs need 5 x 2 + 4 x 1 of the steel
        String page = post("TFrmSubscribeDetail", "submit", "search", "SearchText_", "SOD1", "searchTab", "0").body();
        // The order lines need 5 × 2 + 4 × 1 = 14 of SM1.
        assertTrue(page.contains("订单钢材，C") && page.contains(">14<"), page);

        // The page takes its figures from the query string, here a need of 14 and a stock of 3,
        // and lists SM1's substitutes.
        page = get("TFrmSubscribeDetail.replacePart?partCode=SM1&ordNo=SOD1&ordIt=0&needNum=14&stock=3").body();
        assertTrue(page.contains("订单铝材，D"), page);
        // The checkbox value is substitute`quantity. A quantity of 40 exceeds the need of 14 and
        // is refused, while 4 is accepted.
        post("TFrmSubscribeDetail.replace", "checkBoxName", "SM2`40");
        assertTrue(get("TFrmSubscribeDetail.replacePart").body().contains("替换数量 40.0 大于需求数量 14.0！"));
        post("TFrmSubscribeDetail.replace", "checkBoxName", "SM2`4");
        assertTrue(get("TFrmSubscribeDetail").body().contains("替换成功"));

        // The checkbox value is order`part`line. opera is the finish value written to the row.
        post("TFrmSubscribeDetail.updateFinish", "opera", "2", "checkBoxName", "SOD1`SM1`0");
        assertTrue(get("TFrmSubscribeDetail").body().contains("操作完成！"));
        post("TFrmSubscribeDetail.updateFinish", "opera", "2");
        assertTrue(get("TFrmSubscribeDetail").body().contains("请先勾选需要执行此操作的记录"));

        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            DataSet rows = ParamQuery.open(handle, "select OrdIt_,PartCode_,NeedNum_,Finish_ from MakeListB where CorpNo_=? "
                    + "and OrdNo_='SOD1' order by OrdIt_,PartCode_", handle.getCorpNo());
            // The list holds rows per order at OrdIt_ 0. Replacing 4 moved that much from SM1 (14
            // - 4 = 10) to a new SM2 row. Only SM1 was finished.
            assertEquals("[0 SM1 10.0 2, 0 SM2 4.0 0]", rows.records().stream().map(r -> r.getInt("OrdIt_") + " "
                    + r.getString("PartCode_") + " " + r.getDouble("NeedNum_") + " " + r.getInt("Finish_")).toList().toString());

            LocalService stock = new LocalService(handle, "TAppSubscribeDetail.updateStock");
            assertTrue(stock.exec("OrdNo_", "SOD1"), stock.message());
            assertEquals(3, ParamQuery.open(handle, "select CurStock_ from MakeListB where CorpNo_=? and OrdNo_='SOD1' "
                    + "and PartCode_='SM1' limit 1", handle.getCorpNo()).getDouble("CurStock_"));

            // TransNum_ is set in MakeListB by SQL before createAH runs.
            ParamQuery.exec(handle, "update MakeListB set TransNum_=4 where CorpNo_=? and OrdNo_='SOD1' and PartCode_='SM2'",
                    handle.getCorpNo());
            // Without a target warehouse the transfer is refused. The same dataIn is then run
            // again with tarWHCode set.
            LocalService ah = new LocalService(handle, "TAppSubscribeDetail.createAH");
            ah.dataIn().head().setValue("TBNo_", "SOD1");
            ah.dataIn().append().setValue("PartCode_", "SM2").setValue("TransNum_", 4);
            assertEquals("调入仓为空，无法创建调拨单", ah.exec() ? "" : ah.message());
            ah.dataIn().head().setValue("tarWHCode", "车间仓");
            assertTrue(ah.exec(), ah.message());
            String ahNo = ah.dataOut().getString("TBNo_");
            // The transfer line takes the part's own warehouse, 仓库, as its source and the head's
            // tarWHCode as its target.
            assertEquals("SM2 4.0 仓库 车间仓", ParamQuery.open(handle, "select * from TranAHB where CorpNo_=? and TBNo_=?",
                    handle.getCorpNo(), ahNo).records().stream().map(r -> r.getString("PartCode_") + " " + r.getDouble("Num_")
                    + " " + r.getString("SrcCWCode_") + " " + r.getString("TarCWCode_")).findFirst().orElse(ahNo));
        }
    }
}
