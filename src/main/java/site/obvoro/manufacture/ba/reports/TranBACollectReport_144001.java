/*
 * Renders a smaller requisition slip (page size 216 × 139 set in the constructor) through
 * AbstractTranReport, with seven body columns that add PartCode_, a NumAndUnit_ text column and
 * WHCode. initColumns defines the columns, outputTableSum adds a total row lined up with them,
 * outputReportFoot returns a single signature row, and onEndPage draws a four-row header from the
 * page top. Header and footer values come from the data set's head row, and the total comes from
 * its Num_ field.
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

import site.obvoro.common.core.AbstractTranReport;

public class TranBACollectReport_144001 extends AbstractTranReport {

    public TranBACollectReport_144001(HttpServletResponse resp) {
        super(resp);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // A top margin of 83 leaves room for the four-row header drawn in onEndPage.
        getTemplate().setMarginTop(83);
        getTemplate().setFileName("领料单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Seven columns with relative widths 2, 6, 16, 4, 4, 4, 10; outputTableSum depends on this
        // order.
        template.addColumn(new StringColumn("It", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "领料编号", 6));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名/规格", 16).setAlign("left"));
        template.addColumn(new NumberColumn("CurStock_", "当前库存", 4));
        // Quantity shows through the string column NumAndUnit_, so the total row sums the Num_
        // field instead.
        template.addColumn(new StringColumn("NumAndUnit_", "数量", 4));
        template.addColumn(new StringColumn("WHCode", "存放位置", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * The total row's cells add up to seven columns (3+1+1+1+1 = 7). A 3-column label covers 序,
     * 领料编号 and 品名/规格, then come a blank under 当前库存, the Num_ total under 数量, and blanks under 存放位置
     * and 备注.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        // Colspan goes back to 1 here and stays 1 for the remaining reused cells, which is why
        // they never set it again.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Alignment is centred from here on; the two trailing blanks keep it too.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * One row of five borderless signature cells, kept together on one page. Unlike the full slip,
     * this footer has no FootRemark row.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        DataRow head = dataSet.head();

        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("领料：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Uses the same header mechanism as the full slip, with checked exceptions wrapped in
     * ExceptionConverter, but lays it out in four rows.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 18, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // 创建页眉表格
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            float totalWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            // The widths sum to 49; for example, the page-number text column gets 11/49 of
            // totalWidth.
            table.setWidths(new int[]{19, 17, 11, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title covers the two left columns over rows one and two. A negative left padding
            // pulls it toward the table edge.
            cell.setRowspan(2);
            cell.setPaddingLeft(-2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);
            // The getTotalPage() image follows the current-page text in the last column.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // The title holds the left half of row two, so this TBNo_ barcode takes columns 2–3 of
            // rows two and three.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(15f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            // This cell fills the left half of row three, beside the barcode.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPaddingTop(6);
            cell.setPaddingLeft(-1);
            cell.setPhrase(new Paragraph(String.format("生产部门：%s", head.getString("DeptName")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            // A negative top padding pulls this full-width last row upward. All four rows fall
            // within the 0–9 range passed to writeSelectedRows.
            cell.setPaddingTop(-4);
            cell.setPaddingLeft(-1);
            cell.setPhrase(new Paragraph(String.format("管理编号：%s　　日期：%s", head.getString("ManageNo_"), head.getFastDate("TBDate_")), f10));
            table.addCell(cell);

            // 输出页眉
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
