/*
 * Builds the PDF for a completion warehousing document on top of AbstractTranReport. All data
 * comes from the template's data set: body rows feed the columns and the quantity total, and the
 * head row feeds the page header and the footer. The constructor sets the file name and a 110 top
 * margin. initColumns fixes the six-column body layout, which outputTableSum must match cell for
 * cell. outputReportFoot adds a signature block after the body. onEndPage draws a header table at
 * a fixed position near the top of every page, outside the normal document flow.
 */
package site.obvoro.manufacture.ad.reports;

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

/**
 * 完工入库单打印
 */

public class TranADReport extends AbstractTranReport {

    /**
     * 构造函数
     *
     * @param resp http响应
     */
    public TranADReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("完工入库单");
        // The large top margin leaves room for the header table that onEndPage writes from 20
        // units below the page top.
        getTemplate().setMarginTop(110);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order is sequence, description/spec, quantity, unit, total stock, remark;
        // outputTableSum relies on this order to place its cells.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 19).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("CurStock_", "总库存", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 18).setAlign("left"));
    }

    /**
     * 输出单据合计
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {

        // One cell object is reused for every cell in the row. PdfPTable.addCell stores a copy, so
        // colspan and alignment changes apply only to the cells added after them.
        PdfPCell cell = createDataCell();
        // Only Num_ is summed over the body rows; stock and remark get no total.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // Spanning the sequence and description columns puts the total under 数量. The row then has
        // 2 + 1 + 3 empty cells = 6 cells, matching the six columns.
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);

        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The summed quantity is printed with the "#.##" pattern.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * 输出报表底部
     *
     * @param ds dataSet
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five columns: the first row spans all five with FootRemark from the head row, then one
        // row of five signature cells.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the remark and signature rows together instead of letting a page break split them.
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        DataRow head = ds.head();
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        // The reused cell was set to span all five columns for the remark row; it must return to
        // one column before the signature cells are added.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", this.getFont10()));
        table.addCell(cell);
        // Only the warehouse keeper, printer and maker slots are filled from head fields
        // (SalesName_, PrintUser_, AppUser_); review and finance stay blank for handwriting.
        cell.setPhrase(new Paragraph(String.format("仓管：%s", head.getString("SalesName_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Runs at the end of each page and redraws the header from the head row. Any exception is
     * wrapped in the unchecked ExceptionConverter because this override declares no checked
     * exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10f, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16f, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // writeSelectedRows needs an absolute table width, so the width is set to the page
            // width minus the left and right margins.
            float intable = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(intable);
            // Relative widths 19:15:13:2 out of 49 units, so the narrow last column holds only the
            // total-page image.
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("AD01-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            // cell2 spans two columns and two rows. cell3 and cell4 therefore fill the right half
            // of the second row, and the barcode cell5 fills the right half of the third and
            // fourth rows.
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer. The total page count is not text
            // here; cell4 embeds getTotalPage() as an image.
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0f);
            table.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2);
            cell5.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the document number TBNo_. The null arguments leave bar and text
            // colours at Barcode128's defaults.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(image);
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setColspan(2);
            cell6.setMinimumHeight(12);
            // HeadRemark falls into the left half of the fourth row, beside the lower half of the
            // barcode.
            cell6.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(2);
            cell7.setPadding(1f);

            // TBDate_ is read with getFastDate and formatted by %s, so it is printed as that
            // call's string form.
            String text1 = String.format("生产部门：%s  日期：%s  仓库：%s  管理编号：%s",
                    head.getString("DeptCode_"), head.getFastDate("TBDate_"),
                    head.getString("WHCode_"), head.getString("ManageNo_"));
            cell7.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell7);

            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setColspan(2);
            cell8.setPadding(1f);
            cell8.setPhrase(new Paragraph("", f10));
            table.addCell(cell8);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(2);
            cell9.setPadding(1f);

            String text2 = String.format("备注说明：%s", head.getString("Remark_"));
            cell9.setPhrase(new Paragraph(text2, f10));
            table.addCell(cell9);

            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(4);
            cell10.setPadding(1f);
            cell10.setPhrase(new Paragraph("", f10));
            table.addCell(cell10);
            // Writes the rows straight onto the page content at the left margin, 20 units below
            // the top edge, instead of adding the table to the document.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }

}
