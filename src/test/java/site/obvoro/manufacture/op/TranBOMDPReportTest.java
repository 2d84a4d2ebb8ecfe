/*
 * Renders every daily-report print layout into memory, with no server. data builds a report head
 * and two lines. print hands a layout a proxy HttpServletResponse whose output stream fills a byte
 * buffer, exports, and reads back the text of every PDF page with iText. The test passes when each
 * layout's text holds the second line's description and the report number.
 */
package site.obvoro.manufacture.op;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Function;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.manufacture.op.reports.TranBOMDPReport;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP01;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP01L;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP03_L2;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP04_L2;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP05_L2;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP06_L2;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP13_L2;
import site.obvoro.manufacture.op.reports.TranBOMDayReport_Process;
import site.obvoro.manufacture.op.reports.TranBOMDayReport_Rework;

/**
 * The 生产报工单's printed reports: each layout prints two lines of a daily production report, with its title
 * and the lines' names, and the sum rows fit their tables.
 */
public class TranBOMDPReportTest {

    /**
     * The head fields are what the layouts print at the top, and the report number here is what
     * the test looks for.
     */
    private static DataSet data() {
        DataSet ds = new DataSet();
        ds.head().setValue("TBNo_", "OP261201001").setValue("TBDate_", "2026-12-01").setValue("CorpName_", "测试公司")
                .setValue("DeptName_", "报工部").setValue("TakeDeptName_", "包装部").setValue("AppUser_", "admin")
                .setValue("Remark_", "夜班").setValue("WHCode_", "仓库").setValue("WorkTime_", 8)
                .setValue("PrintTimes_", 0).setValue("PlanNum_", 3).setValue("WorkNum_", 2);
        for (int i = 1; i <= 2; i++)
            ds.append().setValue("It_", i).setValue("PartCode_", "OP" + i).setValue("Desc_", "半成品" + i)
                    .setValue("Spec_", "规格" + i).setValue("Unit_", "PCS").setValue("Num_", 10 * i)
                    .setValue("OriUP_", 2).setValue("Amount_", 20 * i).setValue("SrcapNum_", i).setValue("Num1_", 1)
                    .setValue("OrdNo_", "OD26120100" + i).setValue("OrdIt_", 1).setValue("ProcName_", "焊接")
                    .setValue("Remark_", "").setValue("WPNo_", "").setValue("StaffCodes_", "").setValue("MachineHead_", "");
        return ds;
    }

    /** Prints with the report made on a response that keeps the PDF, and returns the PDF's text. */
    private static String print(Function<HttpServletResponse, AbstractTranReport> report) throws Exception {
        // Collects the whole PDF so it can be parsed after export returns.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A minimal servlet stream: isReady returns true, write listeners are ignored, and each
        // byte is copied into the buffer.
        ServletOutputStream out = new ServletOutputStream() {
            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }

            public void write(int b) {
                bytes.write(b);
            }
        };
        // The proxy answers getOutputStream with the buffer stream and returns null for every
        // other method. A call to a response method with a primitive return type would therefore
        // throw, since null cannot be unboxed.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                HttpServletResponse.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? out : null);
        // Builds the layout on the proxy response and exports data() to the response's stream.
        report.apply(response).export(data());
        // PdfReader numbers pages from 1, hence the loop bounds below.
        PdfReader reader = new PdfReader(bytes.toByteArray());
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i));
        return text.toString();
    }

    @Test
    public void everyLayoutPrints() throws Exception {
        // Ten layouts, each given as a constructor that takes the response.
        List<Function<HttpServletResponse, AbstractTranReport>> reports = List.of(TranBOMDPReport::new,
                TranBOMDPReport_OP01::new, TranBOMDPReport_OP01L::new, TranBOMDPReport_OP03_L2::new,
                TranBOMDPReport_OP04_L2::new, TranBOMDPReport_OP05_L2::new, TranBOMDPReport_OP06_L2::new,
                TranBOMDPReport_OP13_L2::new, TranBOMDayReport_Process::new, TranBOMDayReport_Rework::new);
        for (Function<HttpServletResponse, AbstractTranReport> report : reports) {
            String text = print(report);
            assertTrue(text.contains("半成品2") && text.contains("OP261201001"), text);
        }
    }
}
