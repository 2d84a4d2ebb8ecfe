/*
 * Builds the PDF print layout for one document on top of AbstractTranReport, with the same body
 * columns and totals row as its sibling layout but a different header and a three-cell sign-off
 * footer. The constructor sets page size, margin and file name. Then initColumns, outputTableSum
 * and outputReportFoot shape the body and its end, while onEndPage draws a header from the data
 * set's head row at a fixed spot near each page top it runs for. Every method reads the same
 * template data set.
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

public class TranBOMDPReport_OP03_L2 extends AbstractTranReport {

    public TranBOMDPReport_OP03_L2(HttpServletResponse resp) {
        super(resp);
        // onEndPage shows this name after the head row's CorpName_ as the header title.
        getTemplate().setFileName("加工单");
        // This margin leaves room for a header that has a full-width text line above the title and
        // a padded title row.
        getTemplate().setMarginTop(101);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    /**
     * Seven columns with relative widths summing to 48. outputTableSum must emit cells whose spans
     * add up to the same seven.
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
        // One cell object is reused for the whole row, so its span, alignment and phrase stay set
        // until they are overwritten.
        PdfPCell dataCell = this.createDataCell();
        // Num_ and Amount_ are totalled over the rows of the template's data set that the body
        // prints.
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        sr.addField("Amount_");
        sr.addField("Num_");
        sr.run();

        dataCell.setHorizontalAlignment(4);
        dataCell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // A span of two covers It_ and Desc_/Spec_. With the single cells that follow, the spans
        // total 2+1+1+1+1+1 = 7, one per column from initColumns.
        dataCell.setColspan(2);
        tableBody.addCell(dataCell);

        // Resetting to one column stops the later cells from spanning two columns each and
        // overflowing the row.
        dataCell.setColspan(1);
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), this.getFont10()));
        tableBody.addCell(dataCell);

        // These blanks sit under Unit_ and OriUP_, so the Amount_ total lands under its own
        // column.
        dataCell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Amount_")), this.getFont10()));
        tableBody.addCell(dataCell);

        // The last blank fills the OrdNo_/Remark_ column.
        dataCell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(dataCell);

    }


    /**
     * Returns a full-width, three-column table kept together on one page, with a single row: a
     * sign-off label, the print user and the maker.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable tableFoot = new PdfPTable(3);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);
        PdfPCell tableCell = new PdfPCell();
        tableCell.setHorizontalAlignment(4);
        tableCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        tableCell.setBorder(-1);
        DataRow headIn = dataSet.head();
        tableCell.setPhrase(new Paragraph("审核：", this.getFont10()));
        tableFoot.addCell(tableCell);

        // Left padding set on the reused cell replaces the earlier value instead of adding to it.
        // The first cell keeps its default padding, the print-user cell gets 50 and the maker cell
        // 70.
        tableCell.setPaddingLeft(50);
        tableCell.setPhrase(new Paragraph(String.format("打印：%s", headIn.getString("PrintUser_")), this.getFont10()));
        tableFoot.addCell(tableCell);
        tableCell.setPaddingLeft(70);
        tableCell.setPhrase(new Paragraph(String.format("制单：%s", headIn.getString("AppUser_")), this.getFont10()));
        tableFoot.addCell(tableCell);

        return tableFoot;
    }

    /**
     * Draws the header as a standalone four-column table, written straight onto the page canvas
     * outside the body flow. Checked exceptions from widths, images and barcodes are rethrown as
     * the unchecked ExceptionConverter, because this override declares none.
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
            // The header is as wide as the body: page width minus the left and right margins.
            // writeSelectedRows needs this total width because the table is never added to the
            // document.
            float width = doc.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(width);
            // With relative widths 19:15:13:2 out of 49, the narrow last column holds the
            // total-page image next to the page number.
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell = new PdfPCell();

            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("OP03-L2  " + MyConfig.product().pdfSysName() + " 0755-00000000", FONT_SMALL));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            // Spanning all four columns fills the first row with the small text line, so the title
            // starts on the row below.
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The bottom padding of 20 makes the two title rows taller and sets the distance to
            // the department line.
            cell.setPaddingBottom(20f);
            cell.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), FONT_TITLE));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell.setColspan(1);
            // Only the current page number is known here; the total comes from the image in the
            // next cell.
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", FONT_8));
            table.addCell(cell);

            // The object from getTotalPage() is wrapped as an image, so whatever is drawn into it
            // later also appears here.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPaddingLeft(20);
            // The barcode image is created against the under-content layer, while the table is
            // written to the regular direct content.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the head row's TBNo_ in a cell spanning two columns and two
            // rows, with left padding 20.
            code128.setCode(headIn.getString("TBNo_"));
            code128.setBarHeight(18);
            Image barcodeImage = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(barcodeImage);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(2);
            // One line carries both departments and the date. The head row must supply DeptName_,
            // TakeDeptName_ and TBDate_ for it.
            cell.setPhrase(new Paragraph(String.format("转出部门 ：%s　  转至部门：%s " + "　　 加工日期：%s",
                    headIn.getString("DeptName_"),
                    headIn.getString("TakeDeptName_"),
                    headIn.getFastDate("TBDate_")), FONT_10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(2);
            cell.setPhrase(new Paragraph(String.format("备注说明 ：%s", headIn.getString("Remark_")), FONT_10));
            table.addCell(cell);

            // Rows 0 up to, but not including, 9 are drawn, with the table's top-left at the left
            // margin and 20 units below the page top.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    doc.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
