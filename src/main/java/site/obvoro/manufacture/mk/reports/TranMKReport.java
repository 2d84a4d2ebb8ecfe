/*
 * Defines the stock-preparation notice print on the shared transaction report base. initColumns
 * sets nine detail columns, and outputTableSum appends a total row for quantity and amount, summed
 * over the template data set. outputReportFoot adds remarks and signature lines. onEndPage draws a
 * header on every page: a system line, company title, page count, order-number barcode, and
 * customer, date, warehouse and address lines. All header and footer text comes from the data
 * set's head row, so every page repeats the same header.
 */
package site.obvoro.manufacture.mk.reports;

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

public class TranMKReport extends AbstractTranReport {

    public TranMKReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("备货通知单");
        // The top margin of 130 reserves room for the eight-row header that onEndPage draws 20
        // units below the page top.
        this.getTemplate().setMarginTop(130);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Nine columns with relative widths; outputTableSum must add cells covering exactly these
        // nine. The description/spec and remark columns are left aligned.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new NumberColumn("Stock_", "总库存", 4));
        template.addColumn(new NumberColumn("CurStock_", "仓库存", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    /**
     * The sum row lines up with the nine columns. A two-column label sits over the number and name
     * columns, the Num_ total under quantity, and blanks under unit and unit price. The OriAmount_
     * total sits under amount, then three blanks cover the two stock columns and the remark
     * column.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell;
        cell = createDataCell();
        // SumRecord totals Num_ and OriAmount_ across the records of the template data set.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);
        // One cell object is reused. iText copies it on addCell, so resetting colspan and
        // alignment here affects only the cells that follow.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Five columns. FootRemark spans all five, followed by reviewer, stock, sales, printer and
     * maker labels, then a blank and the AppDate_ text.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        // Padding top 6 and no border stay on the reused cell for every later footer cell.
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("备货：", this.getFont10()));
        table.addCell(cell);
        // SalesName, PrintUser_ and AppUser_ are read from the data set head.
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(4);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(head.getString("AppDate_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Builds the header table anew at each page end and writes it at an absolute position, so it
     * appears on every page.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPCell cell = null;
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // writeSelectedRows needs the total width set; it is the page width minus the left and
            // right margins.
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            table.setWidths(new int[]{19, 15, 13, 2});

            cell = new PdfPCell();
            cell.setBorder(-1);
            // The first row is a right-aligned system line spanning all four columns, carrying the
            // pdfSysName from MyConfig.
            cell.setPhrase(new Paragraph("ISO-OD11-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title spans two columns and two rows, so it fills the left of rows 1 and 2; the
            // page text and the total-page image take the right of row 1.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // This barcode cell also spans two columns and two rows. With the title holding the
            // left of row 2, it lands on the right of rows 2 and 3, which pushes the HeadRemark
            // cell to the left of row 3.
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            // A Code 128 barcode of the order number TBNo_, 11 units tall. createImageWithBarcode
            // draws it through the under-content layer, and the null colours leave bars and text
            // at the default black.
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // A minimum height of 12 keeps the remark row open even when HeadRemark is empty.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            // Settlement customer, document date and warehouse share one line across all four
            // columns; the receiver, address and remark lines below follow the same pattern.
            String text1 = String.format("结算单位：%s  日期：%s  仓别：%s", head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"));
            cell.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("收货客户：%s %s %s", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("客户地址：%s", head.getString("Address_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell);

            // The header's eight rows are written from the left margin, 20 units below the page
            // top, onto the direct content.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Checked exceptions from fonts, images or the barcode are rethrown as
            // ExceptionConverter, because the page event cannot throw them.
            throw new ExceptionConverter(de);
        }
    }

}
