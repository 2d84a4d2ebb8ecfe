/*
 * Prints a production material-requisition slip as a PDF on a 219 by 139 page, using the
 * AbstractTranReport base class. initColumns binds five body columns to dataset fields,
 * outputTableSum appends a total row for Num_ under them, and outputReportFoot builds the sign-off
 * table that follows the body. onEndPage draws a header band at a fixed spot near the top of the
 * page. The band is filled from the dataset head row: company, Code 128 barcode, department, date,
 * management number and remark. The 105 top margin set in the constructor keeps body rows below
 * that band.
 */
package site.obvoro.manufacture.ba.reports;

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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

// 生产领料单
public class TranBACollectReport_194005 extends AbstractTranReport {

    public TranBACollectReport_194005(HttpServletResponse response) {
        super(response);
        // onEndPage places the header 20 below the page's top edge, and the 105 top margin
        // reserves the space under it. Side margins keep the template defaults, and both the
        // header width and its x position read them.
        this.getTemplate().setPageWidth(219);
        this.getTemplate().setPageHeight(139);
        this.getTemplate().setMarginTop(105f);
        this.getTemplate().setFileName("生产领料单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative weights: 2+16+4+3+10 = 35, so 品名规格 gets 16/35 of the table width.
        // Each row must supply It, Desc_, Spec_, Num_, Unit_ and Remark_.
        template.addColumn(new StringColumn("It", "序", 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // The total is taken from the dataset rows, not from the rendered cells. Num_ is
        // registered and run() is called before getDouble reads it.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // A label spanning two columns (序 and 品名规格) puts the total under 数量. The spans 2+1+1+1
        // fill all five body columns.
        cell.setColspan(2);
        tableBody.addCell(cell);
        // 中部对齐
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // For example, rows with Num_ of 2.5 and 3 sum to 5.5. The #.## pattern keeps at most two
        // decimals.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // The one cell object is reused, so its span is reset before each add. Otherwise the
        // earlier span of 2 would carry over.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the remark and signature cells from splitting across pages.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        DataRow head = dataSet.head();
        // The FootRemark text from the head row comes first. The four signature cells (warehouse,
        // review, picker, printer with PrintUser_) follow it.
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("仓管：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("领料：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Names do not match sizes: f10 is 11 pt and f18 is 16 pt, while f8 and f8_1 are both
            // 8 pt.
            Font f10 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // Page width minus both margins makes the header as wide as the body. The weights
            // 19:17:11:2 then split it in parts of 49.
            float widths = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
            table.setTotalWidth(widths);
            table.setWidths(new int[] { 19, 17, 11, 2 });
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            // The top row spans all four columns and right-aligns the configured system name
            // followed by fixed text.
            cell1.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + " 000-0000-0000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPaddingLeft(-2);
            // Company name plus file name spans the left two columns over two rows. The page label
            // and the total-page image fill the right two columns beside its first row.
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell2);
            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell31);
            // The image from getTotalPage() sits in the narrow 2-weight column, right after the
            // "第N页  ," label.
            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setRight(0);
            table.addCell(cell41);
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(Rectangle.UNDEFINED);
            cell51.setColspan(2);
            cell51.setRowspan(2);
            // TBNo_ is encoded as Code 128 with bar height 11; the null colour arguments leave
            // iText's defaults. The image fills cell51, which spans the right two columns over two
            // rows, under the page label.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(2);
            cell7.setPaddingTop(6);
            cell7.setPaddingLeft(-1);
            // This cell takes the left two columns beside the barcode's second row, so department
            // and date sit next to the barcode.
            String tmpTitle = String.format("生产部门：%s　　日期：%s 　　", head.getString("DeptName"), head.getFastDate("TBDate_"));
            cell7.setPhrase(new Paragraph(tmpTitle, f10));
            table.addCell(cell7);
            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(PdfPCell.UNDEFINED);
            cell8.setColspan(4);
            cell8.setPaddingLeft(-1);
            cell8.setPhrase(new Paragraph(String.format("管理编号：%s", head.getString("ManageNo_")), f10));
            table.addCell(cell8);
            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(PdfPCell.UNDEFINED);
            cell10.setColspan(4);
            cell10.setPaddingLeft(-1);
            cell10.setPhrase(new Paragraph(String.format("备注: %s", head.getString("Remark_")), f10));
            table.addCell(cell10);
            // Rows 0 to 9 are requested, but only six are built, and the write ends at the last
            // row. The x position is the left margin and the top is 20 below the page's upper
            // edge, on the direct content layer.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20f, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot declare checked exceptions. Failures from setWidths,
            // Image.getInstance or font creation are rethrown unchecked through
            // ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
