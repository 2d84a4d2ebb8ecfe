/*
 * Tests the printed PDFs of a finished-goods receipt. The setup writes one receipt with two lines
 * straight into the database after the program starts. Each test then fetches a print address and
 * matches text extracted from the returned PDF. The tests only read this receipt and write nothing
 * to it.
 */
package site.obvoro.manufacture.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.sql;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 完工入库单打印报表: the AD04_L2 and AD03_L2 layouts and the A4 print of a receipt, and the PDF
 * that carries the message of a failed lookup.
 */
public class FrmADReportTest {
    /**
     * The millisecond clock gives each run its own receipt number, with at most eight digits after
     * ADP.
     */
    private static final String TB_NO = "ADP" + System.currentTimeMillis() % 100000000;

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','TDP','打印测试部')");
        // The header total of 7.5 is the sum of the lines below (3 × 1.5 = 4.5 and 2 × 1.5 = 3),
        // and their quantities 3 and 2 give the total of 5 that the layouts print.
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,WHCode_,ManageNo_,Remark_,TOriAmount_,Status_) "
                + "values ('100001','AD',?,curdate(),'TDP','仓库','MP-1','打印备注',7.5,1)", TB_NO);
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,CWCode_,Num_,OriUP_,OriAmount_) values "
                + "('100001',?,1,'TP1','打印件一','A','PCS','仓库',3,1.5,4.5),('100001',?,2,'TP2','打印件二','B','PCS','仓库',2,1.5,3)",
                TB_NO, TB_NO);
        // Adds stock rows for both parts; an existing row is left unchanged because the update
        // sets Stock_ to itself.
        sql("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values ('100001',date_format(curdate(),'%Y%m'),'TP1','仓库',3),"
                + "('100001',date_format(curdate(),'%Y%m'),'TP2','仓库',2) on duplicate key update Stock_=Stock_");
    }

    private static String pdf(String path) throws Exception {
        // TestProgram.get("") requests the forms root, and its URI, ending in /forms/, is the base
        // that the relative print path resolves against.
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(TestProgram.get("").uri().resolve(path).toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
        // Parameters such as a charset are stripped before the comparison, so only the media type
        // has to match.
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse("").replaceAll(";.*", ""));
        PdfReader reader = new PdfReader(response.body());
        StringBuilder text = new StringBuilder();
        // PDF pages are numbered from 1, and a newline separates the text of one page from the
        // next.
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        return text.toString();
    }

    @Test
    public void printLayouts() throws Exception {
        String text = pdf("FrmADReport.exportPdf_AD04_L2?tbNo=" + TB_NO);
        assertTrue(text.contains("AD04-L2") && text.contains("完工入库单") && text.contains("生产部门：打印测试部")
                && text.contains("打印件二，B") && text.contains("汇总： 5"), text);
        text = pdf("FrmADReport.exportPdf_AD03_L2?tbNo=" + TB_NO);
        assertTrue(text.contains("委外入库单") && text.contains("汇总： 5 7.5") && text.contains("备注说明：打印备注"), text);
        text = pdf("TFrmTranAD.exportPdf?tbNo=" + TB_NO);
        assertTrue(text.contains("AD01-A4") && text.contains("第1页  , 共1页") && text.contains("管理编号：MP-1")
                && text.contains("打印件二，B 2 PCS 2"), text);
    }

    @Test
    public void emptyNumberGivesTheMessagePdf() throws Exception {
        // With no number, the response is still a PDF, and the message is its whole text.
        assertEquals("完工入库单号不允许为空!", pdf("FrmADReport.exportPdf_AD03_L2?tbNo=").trim());
    }
}
