/*
 * Builds an A4 PDF for a merged production picking list, with eight body columns, a totals row, a
 * signature footer and a header drawn in absolute position. The colspans in outputTableSum must
 * add up to the column count set in initColumns. outputReportFoot and onEndPage both read the head
 * row of the template's data set. The header table is written straight onto the page's direct
 * content, apart from the body table's layout.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranBAMergetReport_BA01_A4 extends AbstractTranReport {

    public TranBAMergetReport_BA01_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        // The 140 top margin leaves room for the header rows, which start 20 units below the top
        // edge; the merged-number line can wrap over several lines.
        getTemplate().setMarginTop(140f);
        getTemplate().setFileName("生产领料单(合并)");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The eight columns here must match the spans in outputTableSum, and ComplexColumn puts
        // Desc_ and Spec_ together in one cell.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "商品编号", 5));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("DefaultCW_", "储位", 4));
        template.addColumn(new NumberColumn("Stock_", "总库存", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);

        // The cell is reused, so the centred alignment also applies to the trailing blank.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setColspan(4);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100f);// 宽度100%填充
        table.setHorizontalAlignment(Element.ALIGN_LEFT);// 设置表格的对齐方式
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);

        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("财务：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8f);
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            // 设置各列的宽度比
            table.setWidths(new int[] { 19, 17, 11, 2 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph("BA01-A4  演示平台 400-0000-000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // The title takes columns 1–2 across two rows, so the page cells fill columns 3–4 of
            // the first row and cell51 fills columns 3–4 of the second.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(-1);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell31);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(-1);
            cell41.setRight(0f);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(-1);
            cell51.setColspan(2);
            // This empty two-column cell completes the second row beside the spanned title;
            // without it, the following rows would shift.
            cell51.setPhrase(new Paragraph("", f10));
            table.addCell(cell51);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(-1);
            cell7.setColspan(4);
            cell7.setPaddingTop(16);
            cell7.setPhrase(new Paragraph(String.format("生产部门：%s", head.getString("DeptName_")), f10));
            table.addCell(cell7);

            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(-1);
            cell10.setColspan(4);
            cell10.setPaddingTop(4);
            // Remark_ is cut to 350 characters plus an ellipsis. For example, 400 characters
            // becomes the first 350 followed by "...", 353 in all, which keeps the header from
            // growing without limit.
            String remark = head.getString("Remark_");
            if (remark.length() > 350) {
                remark = remark.substring(0, 350) + "...";
            }
            cell10.setPhrase(new Paragraph(String.format("合并单号: %s", remark), f10));
            table.addCell(cell10);

            // 输出页头
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Checked exceptions from setWidths and Image.getInstance are wrapped in iText's
            // unchecked ExceptionConverter, because the override cannot declare them.
            throw new ExceptionConverter(de);
        }
    }
}
