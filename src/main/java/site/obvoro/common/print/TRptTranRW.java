/*
 * Writes one production rework document as a landscape A4 PDF. It reads the print data through
 * SvrTranRW.getPrintData with TBNo_, throwing on failure before any PDF output. It then gathers
 * the distinct process names from the head's Body2 JSON into one header line. The PDF has a
 * centered title, a header line with document number, processes and remark, and a fourteen-column
 * table with one numbered row per detail record.
 */
package site.obvoro.common.print;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.obvoro.common.manufacture.ManufactureServices;

/**
 * 生产返工单打印（资料取自 SvrTranRW.getPrintData）：单头资料、返工工序与返工明细
 */
@Component
public class TRptTranRW implements PrintReport {

    @Override
    public void output(IHandle handle, String tbNo, OutputStream out) throws Exception {
        // The call is keyed by TBNo_, and isOkElseThrow stops here before any PDF bytes are
        // written.
        ServiceSign svr = ManufactureServices.SvrTranRW.getPrintData.callLocal(handle, DataRow.of("TBNo_", tbNo));
        svr.isOkElseThrow();
        DataSet data = svr.dataOut();
        DataRow head = data.head();
        // Process names come from the JSON in head field Body2. A LinkedHashSet keeps first-seen
        // order and drops repeats; for example, rows A, B, A give A、B.
        Set<String> procs = new LinkedHashSet<>();
        for (DataRow row : new DataSet().setJson(head.getString("Body2")))
            procs.add(row.getString("ProcName_"));
        BaseFont base = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font title = new Font(base, 16, Font.BOLD);
        Font font = new Font(base, 9);
        Document doc = new Document(PageSize.A4.rotate());
        PdfWriter.getInstance(doc, out);
        doc.open();
        Paragraph caption = new Paragraph("生产返工单", title);
        caption.setAlignment(Paragraph.ALIGN_CENTER);
        doc.add(caption);
        doc.add(new Paragraph(String.format("返工单号：%s    返工工序：%s    备注：%s", tbNo, String.join("、", procs),
                head.getString("Remark_")), font));
        String[] titles = {"序", "派工单号", "管理编号", "订单日期", "交货日期", "品名", "类别", "型号", "编号", "材质", "头", "脚",
                "返工数量", "备注"};
        // Fourteen widths match the fourteen titles, so each row must add exactly fourteen cells.
        PdfPTable table = new PdfPTable(new float[]{2, 5, 4, 4, 4, 8, 4, 4, 4, 4, 4, 4, 4, 8});
        table.setWidthPercentage(100);
        table.setSpacingBefore(8);
        for (String item : titles)
            table.addCell(new Paragraph(item, font));
        // The sequence column is numbered 1, 2, 3 here, in row order, rather than read from the
        // data.
        int it = 0;
        for (DataRow row : data) {
            // Several cells are read by field names written in Chinese, which must match those in
            // the service's rows.
            for (String item : new String[]{String.valueOf(++it), row.getString("WPNo_"), row.getString("ManageNo_"),
                    row.getString("TBDate_"), row.getString("OutDate_"), row.getString("Desc_"), row.getString("Class2_"),
                    row.getString("型号"), row.getString("编号"), row.getString("材质"), row.getString("头"), row.getString("脚"),
                    row.getString("OutNum_"), row.getString("RWRemark_")})
                table.addCell(new Paragraph(item, font));
        }
        doc.add(table);
        doc.close();
    }
}
