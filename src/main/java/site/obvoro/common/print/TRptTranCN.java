/*
 * Writes one ECN change document as a landscape A4 PDF to the given stream. It fetches the print
 * data through the ECN change service's getPrintData, keyed by tb_no_, and throws if that call
 * fails. It then writes a centered title, two header lines from the head fields, and an
 * eleven-column table with one row per detail record.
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

import org.springframework.stereotype.Component;

import site.obvoro.common.pdm.PdmServices;

/**
 * ECN变更单打印：单头资料与变更明细
 */
@Component
public class TRptTranCN implements PrintReport {

    @Override
    public void output(IHandle handle, String tbNo, OutputStream out) throws Exception {
        // Keys are mixed-case: tb_no_ and most fields below are lower-case, while CorpName, Desc_,
        // Spec_ and Unit_ are not. Each must match the field names the service returns.
        ServiceSign svr = PdmServices.SvrECNChange.getPrintData.callLocal(handle, DataRow.of("tb_no_", tbNo));
        // Throws before the PDF writer is created, so a failed lookup writes no PDF bytes.
        svr.isOkElseThrow();
        DataSet data = svr.dataOut();
        DataRow head = data.head();
        // Uses an iText Asian font with NOT_EMBEDDED, so the font is not stored in the PDF and the
        // viewer supplies it.
        BaseFont base = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font title = new Font(base, 16, Font.BOLD);
        Font font = new Font(base, 9);
        Document doc = new Document(PageSize.A4.rotate());
        // iText needs the writer bound to the document before open. doc.close at the end finishes
        // the PDF output.
        PdfWriter.getInstance(doc, out);
        doc.open();
        Paragraph caption = new Paragraph(head.getString("CorpName") + " ECN变更单", title);
        caption.setAlignment(Paragraph.ALIGN_CENTER);
        doc.add(caption);
        doc.add(new Paragraph(String.format("变更单号：%s    变更日期：%s    成品：%s %s %s    适用对象：%s", tbNo,
                head.getString("tb_date_"), head.getString("part_code_"), head.getString("Desc_"), head.getString("Spec_"),
                head.getString("obj_name_")), font));
        doc.add(new Paragraph(String.format("管理编号：%s    备注：%s    建档人员：%s    更新人员：%s", head.getString("manage_no_"),
                head.getString("remark_"), head.getString("app_name_"), head.getString("update_name_")), font));
        String[] titles = {"序", "操作类型", "商品编号", "品名规格", "单位", "领料制程", "用量", "底数", "损耗率", "固定损耗", "备注"};
        // There are eleven relative widths, one per title, so every row must add exactly eleven
        // cells to stay aligned. The description column gets the widest share, at 10.
        PdfPTable table = new PdfPTable(new float[]{2, 4, 5, 10, 3, 4, 3, 3, 3, 3, 8});
        table.setWidthPercentage(100);
        table.setSpacingBefore(8);
        for (String item : titles)
            table.addCell(new Paragraph(item, font));
        for (DataRow row : data) {
            // Description and spec are joined with a space into one cell, keeping the row at
            // eleven cells.
            for (String item : new String[]{row.getString("it_"), row.getString("opera_type_"), row.getString("part_code_"),
                    row.getString("Desc_") + " " + row.getString("Spec_"), row.getString("Unit_"), row.getString("proc_name_"),
                    row.getString("ass_num_"), row.getString("base_num_"), row.getString("lose_rate_"),
                    row.getString("fixed_loss_"), row.getString("remark_")})
                table.addCell(new Paragraph(item, font));
        }
        doc.add(table);
        doc.close();
    }
}
