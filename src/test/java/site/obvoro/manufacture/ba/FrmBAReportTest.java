/*
 * Tests the printed PDFs of picking lists. The setup starts the program through TFrmTranBATest and
 * keeps the number of a list that TFrmTranBATest.appendWithTwoLines adds. Each test fetches print
 * addresses and checks the text extracted from the PDF. mergedPrintAndFailedLookup adds a second
 * list for the merged print.
 */
package site.obvoro.manufacture.ba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * 领料单打印报表: the printed reports of a picking list, a merged print, and the failed-lookup PDF.
 */
public class FrmBAReportTest {
    private static final HttpClient client = HttpClient.newHttpClient();
    private static String tbNo;

    @BeforeAll
    public static void start() throws Exception {
        TFrmTranBATest.start();
        tbNo = TFrmTranBATest.appendWithTwoLines();
    }

    /** The text of the PDF the form writes. */
    static String pdf(String path) throws Exception {
        // The base address is where appendStep1 redirects, with its trailing SelectDeptInfo
        // removed, so print paths resolve in the same directory.
        String base = TestProgram.location(TestProgram.get("TFrmTranBA.appendStep1")).replaceAll("SelectDeptInfo$", "");
        HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse("").replaceAll(";.*", ""));
        PdfReader reader = new PdfReader(response.body());
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i));
        return text.toString();
    }

    @Test
    public void reportsOfOnePickingList() throws Exception {
        // Each layout must show the list number, both line descriptions and a single page.
        for (String code : new String[] { "BA06", "BA07", "BA08", "BA09", "BA11", "BA13" }) {
            String text = pdf("FrmBAReport.exportCollectPdf_" + code + "_L2?tbNo=" + tbNo);
            assertTrue(text.contains(tbNo) && text.contains("领料件一，A") && text.contains("领料件二，B")
                    && text.contains("共1页"), code + ": " + text);
        }
        assertTrue(pdf("FrmBAReport.exportCollectPdf_BA07_L2?tbNo=" + tbNo).contains("BP1"));
        // BA08 prints unit price and amount: 5 of BP1 at 1, 3 of BP2 at 2; the total row counts 8
        String ba08 = pdf("FrmBAReport.exportCollectPdf_BA08_L2?tbNo=" + tbNo);
        assertTrue(ba08.contains("BA08-L2") && ba08.contains("汇总： 8"), ba08);
        assertTrue(pdf("TFrmTranBA.exportPdf?tbNo=" + tbNo).contains("生产领料单"));
    }

    @Test
    public void mergedPrintAndFailedLookup() throws Exception {
        String other = TFrmTranBATest.appendWithTwoLines();
        // tbNos takes the two numbers joined by a comma.
        String merged = pdf("FrmBAReport.exportMergeBA01_A4?tbNos=" + tbNo + "," + other);
        assertTrue(merged.contains("生产领料单(合并)") && merged.contains("汇总"), merged);
        // BA10 prints the BOM of each line's order; a line without an order has none
        String failed = pdf("FrmBAReport.exportCollectPdf_BA10_L2?tbNo=" + tbNo);
        assertTrue(failed.contains("对应BOM表不存在材料 BP1"), failed);
    }
}
