/*
 * Defines the landscape order-material summary report on the shared transaction report base. It
 * names the file, sets the columns the base fills from the data set, suppresses the sum row, and
 * supplies a signature footer and a per-page title header. The base class calls initColumns,
 * outputTableSum, outputReportFoot and onEndPage. The header shows the file name set in the
 * constructor, with a running page count.
 */
package site.obvoro.manufacture.mk.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranMKMaterialReport extends AbstractTranReport {

    public TranMKMaterialReport(HttpServletResponse response) {
        super(response);

        // The file name set here is also printed as the page title by onEndPage.
        this.getTemplate().setFileName("订单材料汇总");
        this.getTemplate().setBroadwise(true);//是否横向打印
        // A top margin of 50 keeps the body below the header, which onEndPage writes 20 units
        // under the page top.
        this.getTemplate().setMarginTop(50);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Fifteen columns in all. The last argument of each is its relative width, and each
        // ComplexColumn shows two fields in one column. Remark_ and Remark are separate fields
        // under different headings.
        template.addColumn(new StringColumn("Remark_", "生产批号", 5));
        template.addColumn(new StringColumn("TBNo_", "订单号", 7));
        template.addColumn(new StringColumn("MKNo_", "制令单号", 7));
        template.addColumn(new StringColumn("MKIt_", "制项", 3));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "产品名称", 8));
        template.addColumn(new NumberColumn("Num_", "总数量", 4));
        template.addColumn(new ComplexColumn(new String[]{"L1Desc", "L1Spec"}, "材料名称", 8));
        template.addColumn(new NumberColumn("AssNum_", "部件数量", 3));
        template.addColumn(new NumberColumn("TotalAssNum_", "部件总数量", 4));
        template.addColumn(new StringColumn("FinishDate_", "完成日期", 5));
        template.addColumn(new StringColumn("ProcDate_", "各工序完成日期", 5));
        template.addColumn(new StringColumn("HandOverDate_", "交接日期", 5));
        template.addColumn(new StringColumn("HandOverNum_", "交接数量", 5));
        template.addColumn(new StringColumn("TakeName", "下工序负责人", 5));
        template.addColumn(new StringColumn("Remark", "附注", 5));
    }

    /**
     * 注意，此部分不显示内容
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    /**
     * Three equal columns: a spanning blank line as spacing, then reviewer and approver labels,
     * then the maker taken from PrintUser in the data set head.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = null;
        DataRow head = dataSet.head();
        table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        // keepTogether stops the footer from splitting across pages when it fits on one.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(" ", this.getFont10()));
        cell.setColspan(3);
        table.addCell(cell);
        // The same cell object is reused. iText copies a cell when it is added, so changing its
        // colspan and phrase afterwards affects only the next cell added.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("审批：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("PrintUser")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Runs as each page ends and draws one header row at an absolute position: the title across
     * three columns, the "page N ," text and the total-page image from the base class. Checked
     * exceptions are wrapped in ExceptionConverter, an unchecked iText exception, because this
     * callback cannot throw them.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            PdfPCell cell = null;
            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width, here the page width minus the left
            // and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{21, 15, 13, 3, 2});

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            cell.setUseAscender(true);
            // This second alignment call replaces the BOTTOM set above, so the page text is
            // centered vertically.
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));

            cell.setBorder(-1);
            cell.setPadding(1);
            cell.setRight(0);
            cell.setUseAscender(true);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);

            // Writes the header from the left margin, 20 units below the page top, onto the direct
            // content layer.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
