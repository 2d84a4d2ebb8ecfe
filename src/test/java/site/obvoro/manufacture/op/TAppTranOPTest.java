package site.obvoro.manufacture.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.LocalService;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 生产报工单 through its service TAppTranOP: add with two lines, modify, confirm, undo, void,
 * and the code's own messages; the screen and the report form open.
 */
public class TAppTranOPTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','OD1','报工部')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_) values "
                + "('100001','OP1','半成品一','A','PCS',1),('100001','OP2','半成品二','B','PCS',1)");
    }

    /** The service's answer: its data, or its message when it fails. */
    private static DataSet call(Handle handle, String service, DataSet dataIn) {
        LocalService svr = new LocalService(handle, service);
        svr.dataIn().head().copyValues(dataIn.head());
        svr.dataIn().appendDataSet(dataIn);
        svr.exec();
        return svr.dataOut();
    }

    private static DataSet status(String tbNo, int status) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo).setValue("Status_", status);
        return dataIn;
    }

    /** The service copies the input's fields, its corp included, as the caller gives them. */
    @Test
    public void addModifyConfirmUndoVoid() throws Exception {
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CorpNo_", "100001").setValue("TBDate_", "2026-12-01").setValue("DeptCode_", "OD1").setValue("Status_", 0);
            dataIn.append().setValue("CorpNo_", "100001").setValue("It_", 1).setValue("PartCode_", "OP1").setValue("OutNum_", 10).setValue("OriUP_", 2);
            dataIn.append().setValue("CorpNo_", "100001").setValue("It_", 2).setValue("PartCode_", "OP2").setValue("OutNum_", 5).setValue("OriUP_", 3);
            DataSet svr = call(handle, "TAppTranOP.Append", dataIn);
            assertTrue(svr.isOk(), svr.message());
            String tbNo = svr.head().getString("TBNo_");
            assertTrue(tbNo.startsWith("OP"), tbNo);

            DataSet head = new DataSet();
            head.head().setValue("TBNo_", tbNo);
            DataSet doc = call(handle, "TAppTranOP.download", head);
            assertEquals(2, doc.size());
            assertEquals("报工部", doc.head().getString("DeptName_"));

            doc.head().setValue("Remark_", "夜班");
            doc.first();
            doc.setValue("OutNum_", 12);
            assertTrue(call(handle, "TAppTranOP.Modify", doc).isOk());
            doc = call(handle, "TAppTranOP.download", head);
            assertEquals("夜班", doc.head().getString("Remark_"));
            assertEquals(12, doc.records().get(0).getDouble("OutNum_"));

            assertTrue(call(handle, "TAppTranOP.update_status", status(tbNo, 1)).isOk());
            assertTrue(ParamQuery.open(handle, "select Final_ from ProDayB where TBNo_=? and Final_=0", tbNo).eof());
            assertEquals("不可以重复生效单据！", call(handle, "TAppTranOP.update_status", status(tbNo, 1)).message());
            assertEquals("您不可以直接作废已生效的单据！", call(handle, "TAppTranOP.update_status", status(tbNo, -1)).message());
            assertTrue(call(handle, "TAppTranOP.update_status", status(tbNo, 0)).isOk());
            assertTrue(call(handle, "TAppTranOP.update_status", status(tbNo, -1)).isOk());
            assertEquals("不可以确认已作废单据！", call(handle, "TAppTranOP.update_status", status(tbNo, 1)).message());

            DataSet search = new DataSet();
            search.head().setValue("TBNo_", tbNo).setValue("Status_", -1);
            DataSet list = call(handle, "TAppTranOP.Search", search);
            assertEquals(1, list.size());
            assertEquals("报工部", list.getString("DeptName"));
        }
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            DataSet head = new DataSet();
            head.head().setValue("TBNo_", "OP000000999");
            assertEquals("单据编号 OP000000999 不存在！", call(handle, "TAppTranOP.download", head).message());
            DataSet empty = new DataSet();
            empty.head().setValue("TBNo_", "");
            assertEquals("单据编号不允许为空！", call(handle, "TAppTranOP.Modify", empty).message());
            assertEquals("错误的调用方式，NewStatus = 5",
                    call(handle, "TAppTranOP.update_status", status("OP000000999", 5)).message());

            // a closed month may not be changed
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CorpNo_", "100001").setValue("TBDate_", "2026-11-05").setValue("DeptCode_", "OD1");
            dataIn.append().setValue("CorpNo_", "100001").setValue("It_", 1).setValue("PartCode_", "OP1").setValue("OutNum_", 1);
            String tbNo = call(handle, "TAppTranOP.Append", dataIn).head().getString("TBNo_");
            sql("insert into ACLockedSet (CorpNo_,YM_,Locked_) values ('100001','202611',1)");
            DataSet svr = call(handle, "TAppTranOP.update_status", status(tbNo, 1));
            assertFalse(svr.isOk());
            assertEquals("202611 月份已结账，不允许异动单据！", svr.message());
        }
    }

    @Test
    public void screenAndReportOpen() throws Exception {
        String page = get("TFrmBOMDayProduce").body();
        assertTrue(page.contains("<title>生产报工单</title>") && page.contains("TFrmBOMDayProduce.appendStep1"), page);
        // the report form answers a print it can't make with a PDF holding the message
        byte[] pdf = get("FrmBOMDayReport.exportPdf_OP01?tbNo=OP000000999").body().getBytes();
        assertTrue(new String(pdf, 0, 4).equals("%PDF"));
        // a given report head takes the place of the company name in the title
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_) values ('100001','OPHEAD1',curdate(),'OD1')");
        pdf = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestProgram.url(
                "FrmBOMDayReport.exportPdf_OP01?tbNo=OPHEAD1&ReportHead=XX"))).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
        assertTrue(text.contains("XX报工单"), text);
    }
}
