/*
 * Renders the production material-requisition slip (生产领料单) as a PDF through the AbstractTranReport
 * base. initColumns defines six body columns, outputTableSum adds one total row lined up with
 * them, outputReportFoot builds the signature block, and onEndPage draws a header table at a fixed
 * height from the page top. All values come from the template's DataSet: its head row feeds the
 * header and footer, and its rows feed the columns and the Num_ total. The top margin set in the
 * constructor keeps body rows clear of that header.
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
public class TranBACollectReport extends AbstractTranReport {

    /**
     * onEndPage uses the file name set here as the title suffix after the company name.
     */
    public TranBACollectReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("生产领料单");
        // A top margin of 104 starts the body below the header, which is drawn downward from 20
        // below the page top.
        getTemplate().setMarginTop(104);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Six columns with relative widths 2, 18, 4, 3, 4, 8. outputTableSum relies on this order:
        // its label spans the first two columns and its total lands in the third.
        template.addColumn(new StringColumn("It_", "序", 2));
        // ComplexColumn shows Desc_ and Spec_ together in one cell.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("CurStock_", "当前库存", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    /**
     * Appends one total row whose cells must add up to exactly the six columns of initColumns. It
     * holds a 2-column label, the Num_ total under 数量, and three blanks for 单位, 当前库存 and 备注 (2+1+3
     * = 6). Adding or removing a column means changing this row too.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        // SumRecord totals the Num_ field over the template's data set. run() must come before
        // getDouble reads the result.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        // The same cell object is reused, so the alignment and colspan set for the label would
        // carry over. Colspan is reset to 1 here.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The total is printed with the #.## pattern, so at most two decimals show.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The three blank cells keep the centred alignment and pad the row out to the full column
        // count.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Builds a borderless five-column footer kept together on one page. It has a full-width
     * FootRemark row, then five signature cells that exactly fill the second row.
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

        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        // This top padding is never reset, so the signature cells below also get 6 of top padding.
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);
        // Back to one column per cell so the next five cells fill a single row.
        cell.setColspan(1);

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
     * Draws the header table for the page being ended. Checked exceptions from setWidths, image
     * loading and barcode creation are rethrown wrapped in ExceptionConverter, because this
     * override declares none.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8Sys = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // 创建页眉表格
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // The header spans the printable width (page width minus the left and right margins).
            // It is later written starting at the left margin, 20 below the page top.
            float totalWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            // The relative widths sum to 49. For example, column 0 gets 19/49 of totalWidth, and
            // the last column gets 2/49 and holds the getTotalPage() image.
            table.setWidths(new int[]{19, 15, 13, 2});

            // 系统信息
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + " 0000-00000000", f8Sys));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 标题
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title spans two columns, so with the page text and the image this row is four
            // cells wide.
            cell.setColspan(2);
            cell.setRowspan(1);
            // The title is the CorpName_ value followed by the file name set in the constructor.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            // 当前页/总页数
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            // writer.getPageNumber() gives the number of the page currently being finished.
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);
            // The getTotalPage() image sits in the narrow last column, right after the
            // current-page text.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            table.addCell(cell);

            // 单据基础信息
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            cell.setPaddingTop(12);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            // This row shows department, line name and date; TBDate_ is read with getFastDate.
            cell.setPhrase(new Paragraph(String.format("生产部门：%s" +
                            "　线别名称：%s" +
                            "　生产日期：%s", head.getString("DeptName"), head.getString("LineName"), head.getFastDate("TBDate_")),
                    f10));
            table.addCell(cell);

            // 条码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The barcode spans two columns and two rows, so it sits to the right of both this
            // info row and the 管理编号 row that follows.
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The Code 128 barcode encodes the document number TBNo_. createImageWithBarcode
            // builds it as an image from a content byte, and the image is then laid out inside the
            // cell.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);


            // This cell fills the two left columns of the barcode's second row.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(String.format("管理编号：%s", head.getString("ManageNo_")), f10));
            table.addCell(cell);

            // The last row spans all four columns. The table builds five rows, all within the 0–9
            // range passed to writeSelectedRows.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("备注说明：%s",
                    head.getString("Remark_")), f10));
            table.addCell(cell);

            // 输出页眉
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
