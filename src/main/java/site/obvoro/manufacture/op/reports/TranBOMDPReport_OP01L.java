/*
 * Builds the PDF print layout for one document on top of AbstractTranReport, on a page set wider
 * than it is tall. The constructor fixes the page size, the top margin and the file name.
 * initColumns declares the seven body columns filled from the rows of the template's data set, and
 * outputTableSum appends a totals row under them. outputReportFoot returns a signature table.
 * onEndPage draws a header built from the data set's head row (title, page counter, document
 * number, date, barcode, department and remark) at a fixed spot near the page top, so the field
 * names used by all these methods must stay in step with that one data set.
 */
package site.obvoro.manufacture.op.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBOMDPReport_OP01L extends AbstractTranReport {

    public TranBOMDPReport_OP01L(HttpServletResponse resp) {
        super(resp);
        // The file name is reused by onEndPage as the second half of the header title, after the
        // head row's CorpName_.
        getTemplate().setFileName("报工单");
        // The top margin keeps the body clear of the header that onEndPage draws straight onto the
        // page, starting 20 units below the top edge.
        getTemplate().setMarginTop(95);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    /**
     * Declares seven columns with relative widths 2+17+3+3+3+6+14 = 48, so the name/spec column
     * gets 17/48 of the table width. Each ComplexColumn takes two fields into one column, and the
     * cell spans in outputTableSum must add up to this same seven.
     */
    @Override
    public void initColumns(PrintTemplate temp) {
        temp.addColumn(new StringColumn("It_", "序", 2));
        temp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 17).setAlign("left"));
        temp.addColumn(new NumberColumn("Num_", "数量", 3));
        temp.addColumn(new StringColumn("Unit_", "单位", 3));
        temp.addColumn(new NumberColumn("OriUP_", "单价", 3));
        temp.addColumn(new NumberColumn("Amount_", "金额", 6));
        temp.addColumn(new ComplexColumn(new String[]{"OrdNo_", "Remark_"}, "备注", 14).setAlign("left"));

    }


    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The same cell object is used for the whole row, so any span or alignment set on it
        // carries over to every later addCell until it is changed.
        PdfPCell dataCell = this.createDataCell();
        // Num_ and Amount_ are totalled over the rows of the template's data set, which are the
        // same rows the body columns print.
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        sr.addField("Amount_");
        sr.addField("Num_");
        sr.run();

        dataCell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // Spanning two columns puts the label under It_ and Desc_/Spec_. The spans in this row
        // total 2+1+1+1+1+1 = 7, matching initColumns, so adding or removing a column there needs
        // a matching cell here.
        dataCell.setColspan(2);
        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(dataCell);

        // Without this reset to one column, the Num_ total and every cell after it would also span
        // two columns and overflow the row.
        dataCell.setColspan(1);
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), this.getFont10()));
        tableBody.addCell(dataCell);

        // These two blanks sit under Unit_ and OriUP_, which get no total, and they keep the
        // Amount_ total under its own column.
        dataCell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Amount_")), this.getFont10()));
        tableBody.addCell(dataCell);

        // The last blank fills the OrdNo_/Remark_ column so the row is complete.
        dataCell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(dataCell);

    }


    /**
     * Returns a full-width, five-column table kept together on one page. Its first row holds the
     * head row's FootRemark across all five columns. Its second row has five single cells: two
     * sign-off labels, a blank, the print user and the maker.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);
        PdfPCell tableCell = new PdfPCell();
        tableCell.setHorizontalAlignment(4);
        tableCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        tableCell.setBorder(-1);
        DataRow headIn = dataSet.head();
        tableCell.setPhrase(new Paragraph(headIn.getString("FootRemark"), this.getFont10()));
        // The padding set here stays on the reused cell, so every later footer cell also gets a
        // top padding of 6.
        tableCell.setPaddingTop(6);
        tableCell.setColspan(5);
        tableFoot.addCell(tableCell);

        // Going back to a single span lets the next five cells fill exactly one row of the
        // five-column table.
        tableCell.setColspan(1);
        tableCell.setPhrase(new Paragraph("审核：", this.getFont10()));
        tableFoot.addCell(tableCell);

        tableCell.setPhrase(new Paragraph("备货：", this.getFont10()));
        tableFoot.addCell(tableCell);

        tableCell.setPhrase(new Paragraph("", this.getFont10()));
        tableFoot.addCell(tableCell);

        tableCell.setPhrase(new Paragraph(String.format("打印：%s", headIn.getString("PrintUser_")), this.getFont10()));
        tableFoot.addCell(tableCell);
        tableCell.setPhrase(new Paragraph(String.format("制单：%s", headIn.getString("AppUser_")), this.getFont10()));
        tableFoot.addCell(tableCell);

        return tableFoot;
    }

    /**
     * Builds the header as a standalone four-column table and writes it directly onto the page
     * canvas, so it stays outside the body flow. setWidths, Image.getInstance and the barcode can
     * throw checked exceptions that this override cannot declare, so they are rethrown wrapped in
     * iText's unchecked ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        try {
            Font FONT_10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font FONT_8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font FONT_SMALL = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font FONT_TITLE = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow headIn = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // The width is the page width minus the template's left and right margins, so the
            // header lines up with the body. writeSelectedRows needs this total width because the
            // table is never added to the document.
            float width = doc.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(width);
            // The relative widths 19:15:13:2 sum to 49, so the last column gets 2/49 of the width,
            // enough for the total-page image beside the page number.
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            // The title spans two columns and two rows, so the right half of those two rows holds
            // the small text line, then the page number and the total.
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), FONT_TITLE));
            table.addCell(cell);

            cell = new PdfPCell();

            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("OP01-样例公司  " + MyConfig.product().pdfSysName() + " 0755-00000000", FONT_SMALL));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(2);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", FONT_8));
            table.addCell(cell);
            // The object from getTotalPage() is wrapped as an image, so anything drawn into it
            // later also shows on this page.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPaddingTop(10);
            String strText = String.format("报工单：%s  报工日期：%s  ", headIn.getString("TBNo_"), headIn.getFastDate("TBDate_"));
            cell.setPhrase(new Paragraph(strText, FONT_10));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPaddingLeft(34);
            cell.setColspan(2);
            cell.setRowspan(3);
            // The barcode image is built against the under-content layer, while the table itself
            // is written to the regular direct content further down.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the same TBNo_ that the neighbouring cell shows as text, and it
            // spans three rows.
            code128.setCode(headIn.getString("TBNo_"));
            code128.setBarHeight(18);
            Image barcodeImage = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(barcodeImage);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(2);
            cell.setPhrase(new Paragraph(String.format("报工部门 ：%s", headIn.getString("DeptName_")), FONT_10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(2);
            cell.setPhrase(new Paragraph(String.format("备注说明 ：%s", headIn.getString("Remark_")), FONT_10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            // A full-width row holding one space, with padding 1, adds a small gap at the bottom
            // of the header.
            cell.setPhrase(new Paragraph(" ", FONT_10));
            table.addCell(cell);

            // Rows 0 up to, but not including, 9 are drawn, with the table's top-left corner at
            // the left margin and 20 units below the page top.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    doc.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
