/*
 * Builds a PDF material issue slip on a small page, with eight body columns, a totals row, a
 * signature footer and a header drawn in absolute position. initColumns fixes the body columns,
 * and the colspans in outputTableSum are sized to add up to that column count. outputReportFoot
 * and onEndPage both read the head row of the template's data set. onEndPage builds its own
 * four-column table and writes it onto the page's direct content, so it does not use the body
 * table's layout.
 */
package site.obvoro.manufacture.ba.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBACustomReport extends AbstractTranReport {

    /**
     * The large top margin leaves room above the body for the header that onEndPage writes, which
     * starts 20 units below the top edge of the page.
     */
    public TranBACustomReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("材料出库单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(110f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // These eight columns set the width that outputTableSum must fill, so adding or removing a
        // column means changing its colspans too.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("OrdNo_", "制令单号", 8));
        template.addColumn(new StringColumn("OrdIt_", "制序", 2));
        template.addColumn(new StringColumn("Desc_", "品名", 8));
        template.addColumn(new StringColumn("Spec_", "规格", 6));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setPhrase(new Paragraph("合计：", getFont10()));

        // One cell object is reconfigured between addCell calls, so a setting carries over until
        // it is changed; the blank under 单位 is still right-aligned.
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setColspan(5);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(" ", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Centres the total and leaves the final blank under 备注 centred as well.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(" ", getFont10()));
        cell.setColspan(1);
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
        cell.setPhrase(new Paragraph("一联白（存底），二联红（财务）", getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(4);
        table.addCell(cell);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("领料人：%s", head.getString("PrintUser_")), getFont10()));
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
            // iText needs a total width before writeSelectedRows can place a table absolutely.
            // Here that width equals the page width minus the left and right margins.
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            // 设置各列的宽度比
            table.setWidths(new int[] { 17, 17, 17, 2 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph("BA03-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Spanning the three wide columns, right-aligned, puts the page text directly against
            // the narrow fourth column that holds the image.
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            cell3.setColspan(3);
            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(-1);
            cell4.setRight(0f);
            table.addCell(cell4);

            PdfPCell cell21 = new PdfPCell();
            cell21.setBorder(-1);
            cell21.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell21.setColspan(4);
            cell21.setPhrase(new Paragraph("示例企业（甲）", f18));
            table.addCell(cell21);

            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(-1);
            cell8.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell8.setColspan(4);
            cell8.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(cell8);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(-1);
            cell9.setColspan(1);
            cell9.setPadding(1);
            // This row splits 1 + 1 + 2 = 4 columns for slip number, date and department. The next
            // row splits 2 + 2 for product and batch.
            cell9.setPhrase(new Paragraph(String.format("领料单号：%s", head.getString("TBNo_")), f10));
            table.addCell(cell9);

            PdfPCell cell71 = new PdfPCell();
            cell71.setColspan(1);
            cell71.setPadding(1);
            cell71.setBorder(-1);
            cell71.setPhrase(new Paragraph(String.format("出库日期：%s", head.getFastDate("TBDate_")), f10));
            table.addCell(cell71);

            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(2);
            cell111.setPadding(1);
            cell111.setBorder(-1);
            cell111.setPhrase(new Paragraph(String.format("领料部门：%s", head.getString("DeptName_")), f10));
            table.addCell(cell111);

            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(-1);
            cell101.setColspan(2);
            cell101.setPadding(1);
            cell101.setPhrase(new Paragraph(String.format("产品名称：%s", head.getString("DescSpec")), f10));
            table.addCell(cell101);

            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(-1);
            cell61.setColspan(2);
            cell61.setPadding(1);
            cell61.setPhrase(new Paragraph(String.format("生产批号：%s", head.getString("RemarkB")), f10));
            table.addCell(cell61);

            // 输出页头
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // setWidths and Image.getInstance throw checked iText exceptions, and the override
            // cannot declare them, so they are rethrown wrapped in iText's unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
