/*
 * Builds the PDF for an outsourced warehousing document on a 216 × 139 page. It follows the same
 * AbstractTranReport hooks as the completion report but adds price columns. It also fills the body
 * totals, the signature block and the per-page header from the template's data set. The
 * constructor sets the page size and a 92 top margin; onEndPage then draws its header table above
 * the body from 20 units below the page top. initColumns fixes a seven-column layout, which
 * outputTableSum mirrors cell for cell.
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
 * 委外入库单打印
 */

public class TranADReport_AD03_L2 extends AbstractTranReport {

    /**
     * 构造函数
     *
     * @param resp http响应
     */
    public TranADReport_AD03_L2(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("委外入库单");
        getTemplate().setMarginTop(92);
        getTemplate().setPageWidth(216);
        // Page width and height replace the template defaults; the smaller 92 top margin matches
        // the shorter header drawn by onEndPage.
        getTemplate().setPageHeight(139);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order is sequence, description/spec, unit, quantity, unit price, amount, remark.
        // Changing it means changing the cell order in outputTableSum.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 19).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 4));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 18).setAlign("left"));
    }

    /**
     * 输出单据合计
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {

        PdfPCell cell = createDataCell();
        // Both quantity and original amount are totalled over all body rows in one pass.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // Spanning sequence, description and unit puts the quantity total under 数量. The row has 3
        // + 1 + 1 + 1 + 1 = 7 cells: the blank under 单价, the amount total under 金额 and the blank
        // under 备注.
        cell.setColspan(3);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);

        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Both totals are printed with the "#.##" pattern.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        tableBody.addCell(cell);

        // Unit price has no meaningful total, so its column is left blank.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * 输出报表底部
     *
     * @param ds dataSet
     * @return 输出
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {

        // Five signature cells in one row; unlike the completion report, there is no FootRemark
        // row and the warehouse keeper slot carries no name.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // The cell is reused for every signature, and each addCell stores a copy of its current
        // phrase.
        DataRow head = ds.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(1);

        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("仓管：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Runs at the end of each page and rebuilds the header from the head row. Failures are wrapped
     * in the unchecked ExceptionConverter because this override declares no checked exceptions.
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
            // The absolute width needed by writeSelectedRows is the page width minus both side
            // margins.
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            // Relative widths 19:15:13:2 out of 49 units; the last, narrow column holds the
            // total-page image.
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            // The right-aligned first row carries the form code AD03-L2 and the configured system
            // name.
            cell1.setPhrase(new Paragraph("AD03-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            // The title spans two columns and two rows. cell3 and cell4 fill the right half of the
            // second row, and the barcode cell5 covers the right half of the third and fourth
            // rows.
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell3);

            // The total page count is embedded as an image from getTotalPage(), next to the
            // current page number taken from the writer.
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
            // The barcode encodes TBNo_ at bar height 11, with Barcode128's default colours since
            // both colour arguments are null.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(image);
            table.addCell(cell5);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(2);
            cell7.setPadding(1f);
            // cell7 lands in the left half of the fourth row, beside the lower half of the
            // barcode. The extra top padding moves its text down from the title above.
            cell7.setPaddingTop(10f);

            // The department shown is DeptName, and TBDate_ goes through getFastDate.
            String text1 = String.format("生产部门：%s  日期：%s  仓库：%s  管理编号：%s",
                    head.getString("DeptName"), head.getFastDate("TBDate_"),
                    head.getString("WHCode_"), head.getString("ManageNo_"));
            cell7.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell7);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1f);
            // The negative top padding pulls the full-width remark line up toward the
            // department/date line.
            cell9.setPaddingTop(-3f);

            String text2 = String.format("备注说明：%s", head.getString("Remark_"));
            cell9.setPhrase(new Paragraph(text2, f10));
            table.addCell(cell9);

            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(4);
            cell10.setPadding(1f);
            cell10.setPhrase(new Paragraph("", f10));
            table.addCell(cell10);
            // Draws the header rows directly onto the page content at the left margin, 20 units
            // below the top edge, outside the normal document flow.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
