/*
 * Prints the production notice as a PDF. initColumns defines eight body columns, outputTableSum
 * adds a total row for MakeNum_, outputReportFoot prints the review, printer and preparer fields,
 * and onEndPage draws the title and document header on every page. The header and footer read the
 * head row of the template's data set, so that head must be filled before output. The top margin
 * set in the constructor is the space above the body where onEndPage writes its header.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

/**
 * 生产通知单：生产订单的明细（数量、计划交期、仓别、仓存量），页头为单号、日期、部门与管理编号。
 */
public class PTNoticeMKReport extends AbstractTranReport {

    public PTNoticeMKReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("生产通知单");
        this.getTemplate().setMarginTop(90);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        // Desc_ and Spec_ share a single column, which is given the widest weight of 16.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("MakeNum_", "数量", 4));
        template.addColumn(new StringColumn("OutDate_", "计划交期", 5));
        template.addColumn(new StringColumn("CWCode_", "仓别", 4));
        template.addColumn(new NumberColumn("CurStock_", "仓存量", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // SumRecord totals MakeNum_ over all rows of the template's data set.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("MakeNum_").run();
        PdfPCell cell = createDataCell();
        // The spans must match initColumns. 3 cells (sequence, name/spec, unit) hold the label, 1
        // cell holds the quantity total under MakeNum_, and 4 blank cells cover the rest, for 3 +
        // 1 + 4 = 8. Changing the column list means changing these spans too.
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        tableBody.addCell(cell);
        cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The #.## pattern prints the total with at most two decimals.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("MakeNum_")), this.getFont10()));
        tableBody.addCell(cell);
        cell = createDataCell();
        cell.setColspan(4);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three equal-width columns, one per signature field. setKeepTogether stops the row from
        // being split across pages.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(-1);
        cell.setPaddingTop(6);
        DataRow head = dataSet.head();
        // The review field is left blank for a signature. The printer and preparer names come from
        // the head of the data set passed in.
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppName")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are built on each page end from the base's Chinese font, at 10 for text and 16
            // for the title.
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f16 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            // The table width is the page width minus the left and right margins, so the header
            // lines up with the body table.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Weights 19:15:13:3: the title spans the first two columns, the page label takes the
            // third, and the narrow fourth holds the total-page image from getTotalPage.
            table.setWidths(new int[]{19, 15, 13, 3});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(this.getTemplate().getFileName(), f16));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // The label for page N ends with a comma; the total-page image in the next cell
            // completes it.
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f10));
            table.addCell(cell);
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            // The header row shows number, date (read as a FastDate), department and management
            // number, followed by a row for the remark.
            cell.setPhrase(new Paragraph(String.format("单号：%s  日期：%s  部门：%s  管理编号：%s", head.getString("TBNo_"),
                    head.getFastDate("TBDate_"), head.getString("DeptName_"), head.getString("ManageNo_")), f10));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell);
            // Rows 0 to -1 means all rows. They are written at the left margin, with the top of
            // the table 20 units below the top edge of the page.
            table.writeSelectedRows(0, -1, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any iText or data error is wrapped in
            // ExceptionConverter, which is unchecked.
            throw new ExceptionConverter(e);
        }
    }
}
