/*
 * Renders a supplier order as a PDF with six columns, a sum row, an optional remark, a signature
 * block and a header repeated on every page. The constructor reserves 112 points at the top of
 * each page. onEndPage fills that space with a table of fixed titles and supplier fields taken
 * from the data set head, drawn directly on the page content. outputTableSum appends the closing
 * rows with one shared cell object, so border, padding, alignment and span set on it carry over to
 * later cells until changed. The header and the closing rows both read the head row of the
 * template's data set.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranMKDetailReport_214011 extends AbstractTranReport {

    public TranMKDetailReport_214011(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("订单");
        // Leaves room for the header table that onEndPage writes near the top edge of each page.
        this.getTemplate().setMarginTop(112.00f);
    }

    /**
     * Relative widths 3, 12, 7, 4, 3 and 8 add up to 37, so Desc_ gets about a third of the row;
     * the six columns match the six-cell spans used in outputTableSum.
     */
    public void initColumns(PrintTemplate t) {
        t.addColumn(new StringColumn("RecNo", "序", 3));
        t.addColumn(new StringColumn("Desc_", "型号", 12));
        t.addColumn(new StringColumn("Spec_", "颜色", 7));
        t.addColumn(new NumberColumn("Num_", "订单数量", 4));
        t.addColumn(new StringColumn("Unit_", "单位", 3));
        t.addColumn(new StringColumn("Remark", "备注", 8));
    }

    @Override
    public void outputTableSum(PdfPTable dataTable) {
        PdfPCell c = this.createDataCell();
        // Sums Num_ over every record of the template data set, giving the total shown under the
        // quantity column.
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField("Num_");
        sr.run();
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setPhrase(new Paragraph("合计数量：", this.getFont10()));
        // The label spans the first three columns, the total sits in the fourth, and two empty
        // cells fill unit and remark: 3 + 1 + 1 + 1 = 6 completes the row.
        c.setColspan(3);
        dataTable.addCell(c);
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), this.getFont10()));
        c.setColspan(1);
        dataTable.addCell(c);

        c.setColspan(1);
        c.setPhrase(new Paragraph("", this.getFont10()));
        dataTable.addCell(c);
        c.setColspan(1);
        c.setPhrase(new Paragraph("", this.getFont10()));
        dataTable.addCell(c);

        DataRow headOut = getTemplate().dataSet().head();
        Font font = new Font(getChineseFont(), 12, Font.NORMAL);
        // The remark row appears only when SupReportRemark_ has a value; it spans all six columns
        // with 50 points of space below.
        if (headOut.hasValue("SupReportRemark_")) {
            String supReportRemark = "备注：\r\n" + headOut.getString("SupReportRemark_");
            c.setBorder(-1);
            c.setHorizontalAlignment(Element.ALIGN_TOP);
            c.setColspan(6);
            c.setPhrase(new Paragraph(supReportRemark, font));
            c.setPaddingBottom(50.00f);

            dataTable.addCell(c);
        }

        // Padding is reset because the cell object is shared, and the remark row may have left 50
        // points on it.
        c.setPaddingBottom(0.00f);
        c.setBorder(-1);
        c.setHorizontalAlignment(Element.ALIGN_TOP);
        // Each following cell spans three columns, so the six cells form three rows of two halves:
        // supplier name beside a fixed company name, then two signature labels, then two date
        // labels.
        c.setColspan(3);
        c.setPhrase(new Paragraph(headOut.getString("SupName_"), font));
        dataTable.addCell(c);

        c.setPhrase(new Paragraph("南城华例工贸集团", font));
        dataTable.addCell(c);

        c.setPhrase(new Paragraph("签名（盖章）：", font));
        dataTable.addCell(c);

        c.setPhrase(new Paragraph("签名（盖章）：", font));
        dataTable.addCell(c);

        c.setPhrase(new Paragraph("日期：", font));
        dataTable.addCell(c);

        c.setPhrase(new Paragraph("日期：", font));
        dataTable.addCell(c);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataOut) {
        // No separate foot table is produced; the closing rows come from outputTableSum.
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Any failure is wrapped in ExceptionConverter, an unchecked exception, because this
        // override declares no checked exceptions.
        try {
            Font fdJhPrint = new Font(this.getChineseFont(), 11.5f, Font.NORMAL);
            Font h3 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable tableTitle = new PdfPTable(6);
            tableTitle.getDefaultCell().setMinimumHeight(5);
            // The table spans the printable width between the left and right margins; the widths
            // below are relative shares of it.
            tableTitle.setTotalWidth(document.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            tableTitle.setWidths(new int[]{15, 25, 18, 15, 10, 5});

            PdfPCell c1 = new PdfPCell();
            c1.setBorder(-1);
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            c1.setColspan(6);
            c1.setPhrase(new Paragraph("华例工贸集团",
                    h3));
            tableTitle.addCell(c1);

            PdfPCell c2 = new PdfPCell();
            c2.setColspan(6);
            c2.setHorizontalAlignment(Element.ALIGN_CENTER);
            c2.setBorder(-1);
            c2.setPhrase(new Paragraph(
                    "ADD：样板大道100号", fdJhPrint));
            tableTitle.addCell(c2);

            PdfPCell c31 = new PdfPCell();
            c31.setColspan(6);
            c31.setHorizontalAlignment(Element.ALIGN_CENTER);
            c31.setBorder(-1);
            c31.setPhrase(new Paragraph("订　　　　单", fdJhPrint));
            tableTitle.addCell(c31);

            // Two span-3 cells share each row; with widths 15 + 25 + 18 = 58 of 88, the left cell
            // gets about two thirds of the width and the right one the rest.
            PdfPCell c41 = new PdfPCell();
            c41.setColspan(3);
            c41.setVerticalAlignment(Element.ALIGN_CENTER);
            c41.setBorder(-1);
            c41.setPhrase(new Paragraph("TO："
                    + head.getString("SupName_"), fdJhPrint));
            tableTitle.addCell(c41);

            PdfPCell c51 = new PdfPCell();
            c51.setColspan(3);
            c51.setVerticalAlignment(Element.ALIGN_CENTER);
            c51.setBorder(-1);
            c51.setPhrase(new Paragraph("订单编号："
                    + head.getString("ManageNo_"), fdJhPrint));
            tableTitle.addCell(c51);

            PdfPCell c61 = new PdfPCell();
            c61.setColspan(3);
            c61.setVerticalAlignment(Element.ALIGN_CENTER);
            c61.setBorder(-1);
            c61.setPhrase(new Paragraph("ATTN："
                    + head.getString("SupContact_"), fdJhPrint));
            tableTitle.addCell(c61);

            PdfPCell c71 = new PdfPCell();
            c71.setColspan(3);
            c71.setVerticalAlignment(Element.ALIGN_CENTER);
            c71.setBorder(-1);
            c71.setPhrase(new Paragraph("FAX："
                    + head.getString("SupFax_"), fdJhPrint));
            tableTitle.addCell(c71);

            PdfPCell c81 = new PdfPCell();
            c81.setColspan(3);
            c81.setVerticalAlignment(Element.ALIGN_CENTER);
            c81.setBorder(-1);
            c81.setPhrase(new Paragraph("FROM：华例", fdJhPrint));
            tableTitle.addCell(c81);

            PdfPCell c91 = new PdfPCell();
            c91.setColspan(3);
            c91.setVerticalAlignment(Element.ALIGN_CENTER);
            c91.setBorder(-1);
            // The date is the current date at rendering time, not a value from the data set.
            c91.setPhrase(new Paragraph("DATE：" + new Datetime().getDate(),
                    fdJhPrint));
            tableTitle.addCell(c91);

            // The row range 0 to 10 covers all six rows of the table; the table is placed at the
            // left margin, with its top 13 points below the page's upper edge.
            tableTitle.writeSelectedRows(0, 10,
                    this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 13,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
