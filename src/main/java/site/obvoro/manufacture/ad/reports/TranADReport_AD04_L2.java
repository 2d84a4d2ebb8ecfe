/*
 * Renders a document as a fixed-size PDF page whose file name is 完工入库单. initColumns defines five
 * body columns filled from the template's dataset rows. outputTableSum adds a total row under
 * those columns, and outputReportFoot returns a sign-off table. onEndPage redraws a header block
 * at an absolute position on every page, reading company name, date, warehouse and remarks from
 * the dataset head and drawing TBNo_ as a Code 128 barcode.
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
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranADReport_AD04_L2 extends AbstractTranReport {

    public TranADReport_AD04_L2(HttpServletResponse response) {
        super(response);
        // The file name is also appended to the company name in the header that onEndPage draws.
        getTemplate().setFileName("完工入库单");
        getTemplate().setMarginTop(92);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // 定义栏位
        printTemplate.addColumn(new StringColumn("It_", "序", 2));
        // The relative widths 2, 19, 3, 3 and 18 make five columns. outputTableSum fills exactly
        // five slots, so the two methods must change together.
        printTemplate.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 19).setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Num_", "数量", 3));
        printTemplate.addColumn(new StringColumn("Unit_", "单位", 3));
        printTemplate.addColumn(new StringColumn("Remark_", "备注", 18).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // Num_ is summed across every row of the template's dataset before the total cell is
        // built.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_"});
        sum.run();
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // One cell object is reused for the whole row, so each setting carries over to the later
        // cells. The label spans the first two columns with alignment 0, which is left.
        cell.setColspan(2);
        cell.setHorizontalAlignment(0);
        tableBody.addCell(cell);

        // Colspan and alignment are reset to 1 (centered), so the total sits under the quantity
        // column. The two blank cells keep these settings and fill the unit and remark columns.
        cell.setColspan(1);
        cell.setHorizontalAlignment(1);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // The table has one column per sign-off label, and keep-together stops iText from
        // splitting the footer across pages.
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(0);
        foot.setKeepTogether(true);

        DataRow head = ds.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        // A border of -1 draws no border. The cell is reused, so only its phrase changes from here
        // on.
        cell.setBorder(-1);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph("财务：", getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        foot.addCell(cell);

        // The print user and preparer come from the dataset head. The first three labels have no
        // value after them.
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        foot.addCell(cell);
        return foot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            // This runs each time iText finishes a page, so the header repeats on every page.
            DataRow head = getTemplate().dataSet().head();
            // 第一张表
            PdfPTable table01 = new PdfPTable(4);
            // 设置默认的最小行高
            table01.getDefaultCell().setMinimumHeight(8.0F);
            // writeSelectedRows draws at absolute coordinates and needs a total width. The width
            // is the page width minus both margins, and 19, 15, 13 and 2 split it.
            float allWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table01.setTotalWidth(allWidth);
            table01.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell row01 = new PdfPCell();
            row01.setBorder(-1);
            row01.setPhrase(new Paragraph("AD04-L2  " + MyConfig.product().pdfSysName() + " 000-0000-0000", f8_1));
            row01.setHorizontalAlignment(2);
            row01.setColspan(4);
            table01.addCell(row01);

            PdfPCell row02 = new PdfPCell();
            row02.setBorder(-1);
            row02.setHorizontalAlignment(4);
            // This title covers columns 1-2 over rows 2-3. The page number and total-page image
            // fill columns 3 and 4 of row 2, the barcode covers columns 3-4 of rows 3-4, and the
            // department line takes columns 1-2 of row 4.
            row02.setColspan(2);
            row02.setRowspan(2);
            row02.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table01.addCell(row02);

            PdfPCell row03 = new PdfPCell();
            row03.setBorder(-1);
            row03.setHorizontalAlignment(2);
            row03.setVerticalAlignment(6);
            row03.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table01.addCell(row03);

            PdfPCell row04 = new PdfPCell(Image.getInstance(getTotalPage()));
            row04.setBorder(-1);
            row04.setRight(0.0F);
            table01.addCell(row04);

            PdfPCell row05 = new PdfPCell();
            row05.setBorder(-1);
            row05.setColspan(2);
            row05.setRowspan(2);

            // The barcode encodes the head's TBNo_ with bars 11 units high, and null colors leave
            // iText's defaults. The image goes into a cell instead of being drawn directly.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 barcode = new Barcode128();
            barcode.setCode(head.getString("TBNo_"));
            barcode.setBarHeight(11.0F);
            Image image = barcode.createImageWithBarcode(cb, null, null);
            row05.setImage(image);
            table01.addCell(row05);

            PdfPCell row07 = new PdfPCell();
            row07.setBorder(-1);
            row07.setColspan(2);
            row07.setPadding(1.0F);
            row07.setPaddingTop(10.0F);
            String s1 = String.format("生产部门：%s  日期：%s  仓库：%s  管理编号：%s",
                    head.getString("DeptName"), head.getFastDate("TBDate_"), head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            row07.setPhrase(new Paragraph(s1, f10));
            table01.addCell(row07);

            PdfPCell row09 = new PdfPCell();
            row09.setBorder(-1);
            row09.setColspan(4);
            row09.setPadding(1.0F);
            // A negative top padding pulls the remark line up toward the line above.
            row09.setPaddingTop(-3.0F);
            String s2 = String.format("备注说明：%s", head.getString("Remark_"));
            row09.setPhrase(new Paragraph(s2, f10));
            table01.addCell(row09);

            PdfPCell row10 = new PdfPCell();
            row10.setBorder(-1);
            row10.setColspan(4);
            row10.setPadding(1.0F);
            row10.setPhrase(new Paragraph("", f10));
            table01.addCell(row10);

            // Drawing starts from row 0 with an end index past the six rows built here. The table
            // is placed at the left margin, 20 units below the page top, on the direct content
            // layer.
            table01.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20.0F,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so failures from calls such as
            // Image.getInstance or setWidths are rethrown inside iText's runtime
            // ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
