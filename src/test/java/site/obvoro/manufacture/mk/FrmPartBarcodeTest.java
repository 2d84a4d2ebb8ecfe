/*
 * Tests the anti-counterfeit serial code pages and their import service for order MKT15001, whose
 * two lines make 3 and 2 pieces. Setup clears earlier MKT15 rows and seeds the parts and the
 * order. codes(it) counts a line's rows in partbarcode directly. The first test generates codes,
 * polls until they exist, checks the detail, prints in batch to PDF, and deletes codes, where a
 * scanned code blocks deletion. Other tests check the pages' messages and call the import service
 * locally to check its rules on count, duplicates and a missing type.
 */
package site.obvoro.manufacture.mk;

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
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.manufacture.TestProgram;

/**
 * 商品防伪码生成: create codes for two order lines, details, batch print (PB04, PB05), delete; import rules.
 */
public class FrmPartBarcodeTest {

    @BeforeAll
    public static void start() throws Exception {
        // Set before TestProgram.start, so the property is already in place when the program
        // starts.
        System.setProperty("diaoyou.site", "https://verify.example.com");
        TestProgram.start();
        // The deletes match the MKT15 prefix, so each run starts with no orders, lines or codes
        // left from earlier runs.
        sql("delete from OrdH where TBNo_ like 'MKT15%'");
        sql("delete from OrdB where TBNo_ like 'MKT15%'");
        sql("delete from partbarcode where TBNo_ like 'MKT15%'");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,IDCode_,ListUP_) values "
                + "('100001','T15P1','钓竿','3.6m','支','6900000000011',99),('100001','T15P2','鱼线','0.8#','卷','6900000000028',9.5)");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,Status_,Final_) values "
                + "('100001','MK','MKT15001',curdate(),'T15M',1,1)");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,MakeNum_,ToMK_,Final_,Remark_) values "
                + "('100001','MKT15001',1,'T15P1','钓竿','3.6m','支',3,1,1,'蓝'),"
                + "('100001','MKT15001',2,'T15P2','鱼线','0.8#','卷',2,1,1,'')");
    }

    /**
     * Opens its own session and counts the partbarcode rows of MKT15001 for the given line.
     */
    private static int codes(int it) {
        try (AppSession session = new AppSession()) {
            return ParamQuery.open(new Handle(session), "select count(*) as n from partbarcode where TBNo_='MKT15001' and It_=?",
                    it).getInt("n");
        }
    }

    @Test
    public void createPrintDelete() throws Exception {
        String list = post("FrmPartBarcode", "submit", "search", "TBNo_", "MKT15001").body();
        assertTrue(list.contains("MKT15001`1") && list.contains("未生成"), list);

        assertTrue(location(click(list, "生成序列号", "checkBoxName", "MKT15001`1", "checkBoxName", "MKT15001`2"))
                .endsWith("/FrmPartBarcode"));
        // Polls every 100 ms for up to 50 rounds, about 5 seconds, until 3 + 2 = 5 codes exist.
        // This lets generation finish after the redirect has returned.
        for (int i = 0; i < 50 && codes(1) + codes(2) < 5; i++)
            Thread.sleep(100);
        assertEquals(3, codes(1));
        assertEquals(2, codes(2));

        String detail = get("FrmPartBarcode.detail?tbNo=MKT15001&it=1").body();
        assertEquals(3, detail.split("<tr><td>").length - 1, detail);

        // Queues both lines for batch printing. The redirect goes to FrmSendPrint, whose page
        // links the PB04 print.
        assertTrue(location(post("FrmPartBarcode.sendBatchPrint", "tb", "MK", "checkBoxName", "MKT15001`1",
                "checkBoxName", "MKT15001`2")).endsWith("/FrmSendPrint"));
        assertTrue(get("FrmSendPrint").body().contains("FrmPartBarcode.printPDF_PB04?fastPrint=true"));
        // A PDF body begins with "%PDF", so this shows that each print action returned a document.
        assertTrue(get("FrmPartBarcode.printPDF_PB05?fastPrint=true").body().startsWith("%PDF"));
        assertTrue(get("FrmPartBarcode.printPDF_PB04?fastPrint=true").body().startsWith("%PDF"));
        assertTrue(get("FrmPartBarcode").body().contains("已打印"));

        // a code scanned once blocks the deletion of its line's codes
        sql("insert into tranbarcode (CorpNo_,TBNo_,It_,Barcode_) select CorpNo_,TBNo_,It_,Barcode_ from partbarcode"
                + " where TBNo_='MKT15001' and It_=2 limit 1");
        get("FrmPartBarcode.detail?tbNo=MKT15001&it=2");
        get("FrmPartBarcode.deleteBarcode");
        assertTrue(get("FrmPartBarcode.detail").body().contains("订单 MKT15001，订序 2 已进行扫描，不允许删除！"));
        get("FrmPartBarcode.detail?tbNo=MKT15001&it=1");
        get("FrmPartBarcode.deleteBarcode");
        assertTrue(get("FrmPartBarcode.detail").body().contains("序列号已删除"));
        assertEquals(0, codes(1));
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        // No order is checked, so the warning appears on the next list page.
        post("FrmPartBarcode.createBarcode", "tb", "MK");
        assertTrue(get("FrmPartBarcode").body().contains("请先勾选需要生成序列号的订单！"));
        assertTrue(get("FrmPartBarcode.detail?tbNo=MKT15999&it=1").body().contains("订单 MKT15999，订序 1 不存在，请确认！"));
    }

    @Test
    public void importChecksCountAndDuplicates() {
        sql("delete from partbarcode where TBNo_='MKT15001' and It_=2");
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            ServiceSign sign = ManufactureServices.SvrPartBarcode.importBarcode;
            // The first import succeeds and returns the new row's UID_.
            DataSet out = sign.callLocal(handle, DataRow.of("TBNo_", "MKT15001", "It_", "2", "TB_", "MK", "Barcode_", "T15IMP01")).dataOut();
            assertTrue(out.isOk() && out.getInt("UID_") > 0, out.message());
            // The same code a second time is refused as a duplicate.
            assertEquals("防伪码已经存在，导入失败！", sign.callLocal(handle,
                    DataRow.of("TBNo_", "MKT15001", "It_", "2", "TB_", "MK", "Barcode_", "T15IMP01")).message());
            assertTrue(sign.callLocal(handle, DataRow.of("TBNo_", "MKT15001", "It_", "2", "TB_", "MK", "Barcode_", "T15IMP02")).isOk());
            // A third code would exceed the 2 pieces, so it is refused.
            assertEquals("商品数已经和防伪码数量一致，导入失败！", sign.callLocal(handle,
                    DataRow.of("TBNo_", "MKT15001", "It_", "2", "TB_", "MK", "Barcode_", "T15IMP03")).message());
            // Without TB_ the service refuses before looking at the code.
            assertEquals("单别不能为空！", sign.callLocal(handle,
                    DataRow.of("TBNo_", "MKT15001", "It_", "2", "Barcode_", "T15IMP04")).message());
        }
    }
}
