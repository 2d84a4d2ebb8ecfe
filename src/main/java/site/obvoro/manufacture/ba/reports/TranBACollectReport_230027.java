/*
 * Prints a production material-requisition slip as a PDF on a 216 by 279 page with 19.95 side
 * margins, through AbstractTranReport. initColumns declares eight body columns, including part
 * code, actual issued quantity and current stock. outputTableSum adds a Num_ total row, and
 * outputReportFoot adds a remark and sign-off table after the body. onEndPage draws a header band
 * of company, barcode, page numbering, department, date, management number and remark near the top
 * of the page. The 105 top margin keeps the body clear of that band, and the header width is
 * derived from the same side margins the body uses.
 */
package site.obvoro.manufacture.ba.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.LastModified;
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
@LastModified(name = "王明", date = "2023-12-15")
public class TranBACollectReport_230027 extends AbstractTranReport {

    public TranBACollectReport_230027(HttpServletResponse response) {
        super(response);
        // With 19.95 on each side, the usable width is 216 − 39.9 = 176.1. onEndPage sizes the
        // header to match this.
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(279);
        // The 105 top margin applies to every page and leaves room for the header band drawn on
        // each page.
        this.getTemplate().setMarginTop(105f);
        this.getTemplate().setMarginLeft(19.95f);
        this.getTemplate().setMarginRight(19.95f);
        this.getTemplate().setFileName("生产领料单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The weights 2+8+18+4+4+3+4+6 total 49, so 品名规格 gets 18/49 of the width and 序 gets 2/49.
        // Rows must supply It, PartCode_, Desc_, Spec_, Num_, 实发数量, Unit_, CurStock_ and Remark_.
        template.addColumn(new StringColumn("It", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        // Num_ is shown through a StringColumn, but the total row still sums it numerically from
        // the dataset.
        template.addColumn(new StringColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("实发数量", "实发数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("CurStock_", "当前库存", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // The sum reads Num_ straight from the dataset rows, independent of column formatting.
        // Num_ must be added before run() fills the result.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // The 3+1+1+1 footer cells cover six of the eight columns declared in initColumns. The
        // total falls under the fourth column, 数量.
        cell.setColspan(3);
        tableBody.addCell(cell);
        // 中部对齐
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // For example, rows with Num_ of 4 and 1.25 give 5.25. The #.## pattern keeps at most two
        // decimals.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // The two blank single-span cells fall under 实发数量 and 单位. A reused cell keeps its previous
        // span, so each span is set again.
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
        // Keeps the remark and signature rows on one page.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        DataRow head = dataSet.head();
        // FootRemark from the head row comes first. Four single-span cells follow for warehouse,
        // review, picker and the printing user from PrintUser_.
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);
        // The shared cell still carries the span of 5 set for the remark, so it is reset to 1
        // before the signature cells.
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
        // The page number is read once, before the try block.
        int pageNumber = writer.getPageNumber();
        try {
            // Sizes differ from names: f10 is 11 pt, f18 is 16 pt, and f8 and f8_1 are both 8 pt.
            Font f10 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            // The header is drawn on every page. The "第N页" cell shows the current page number,
            // with the total page count beside it.
            if (pageNumber >= 1) {
                PdfPTable table = new PdfPTable(4);
                table.getDefaultCell().setMinimumHeight(8);
                // For this page: 216 − 19.95 − 19.95 = 176.1. The weights 19:17:11:2 give the
                // first column 19/49 of that, about 68.3.
                float widths = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
                table.setTotalWidth(widths);
                table.setWidths(new int[]{19, 17, 11, 2});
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
                // This spans the left two columns over two rows, beside the page label and the
                // total-page image.
                cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
                table.addCell(cell2);
                PdfPCell cell31 = new PdfPCell();
                cell31.setBorder(Rectangle.UNDEFINED);
                cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
                table.addCell(cell31);
                // The getTotalPage() image fills the 2-weight fourth column, after the "第N页  ,"
                // label.
                PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell41.setBorder(Rectangle.UNDEFINED);
                cell41.setRight(0);
                table.addCell(cell41);
                PdfPCell cell51 = new PdfPCell();
                cell51.setBorder(Rectangle.UNDEFINED);
                cell51.setColspan(2);
                cell51.setRowspan(2);
                // The barcode encodes TBNo_ in Code 128 with bar height 11, using iText's default
                // colours. cell51 spans the right two columns for two rows, below the page label.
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
                // The department label here reads 领料部门. The cell occupies the left two columns
                // alongside the barcode's lower row.
                String tmpTitle = String.format("领料部门：%s　　日期：%s 　　", head.getString("DeptName"), head.getFastDate("TBDate_"));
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
                // Six rows are built, and the 0–9 request ends at the last of them. The table is
                // placed at the left margin, 20 below the page's upper edge, on the direct content
                // layer.
                table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20f, writer.getDirectContent());
            }
        } catch (Exception e) {
            // Checked exceptions from setWidths, Image.getInstance and font creation are rethrown
            // unchecked, as onEndPage declares none.
            throw new ExceptionConverter(e);
        }
    }

}
