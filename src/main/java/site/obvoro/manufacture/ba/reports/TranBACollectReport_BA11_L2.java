/*
 * Prints a production material-requisition slip as a PDF on a fixed custom page size, with an item
 * table, a quantity total row, a five-person sign-off footer and a header repeated on each page.
 * The constructor sets the page size, a top margin of 88 and the file name, which the header
 * prints after CorpName_ as the title. The header's leading code comes from the overridable
 * reportCode(), so a subclass can change that code and keep the rest of the layout.
 * outputReportFoot and onEndPage both read the data set's head row, onEndPage also adding page
 * numbering and a TBNo_ barcode.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBACollectReport_BA11_L2 extends AbstractTranReport {

    public TranBACollectReport_BA11_L2(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        // Leaves room for the header drawn from 20 units below the page top; the smaller barcode
        // and the negative paddings in onEndPage keep that header within this 88-unit band.
        this.getTemplate().setMarginTop(88F);
        this.getTemplate().setFileName("生产领料单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // 设置报表格式
        template.addColumn(new StringColumn("It_", "序", 2));
        // Desc_ and Spec_ share one column. Relative widths are 2+16+4+3+4+6+8 = 43, so this
        // column takes 16/43 of the row.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        // CurStock_ is a numeric column of its own; the total row below sums only Num_.
        template.addColumn(new NumberColumn("CurStock_", "总库存", 4));
        template.addColumn(new StringColumn("ManageNo_", "管理编号", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every total cell, and PdfPTable.addCell copies it, so each
        // add captures the settings made just before it.
        PdfPCell cell = this.createDataCell();

        // 求和合计
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label covers the sequence and description columns, so the quantity total lands under
        // the Num_ column.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The '#.##' pattern gives at most two decimals and drops trailing zeros: a total of 7.0
        // prints as 7, and 2.345 as two decimals at most.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        // Colspan is reset so the quantity cell and the blank cells after it take one column each.
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five equal sign-off cells in order: reviewer, finance and warehouse are left blank for
        // handwriting, then the printing user and the preparer come from the head row.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);

        DataRow head = ds.head();
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Body lines in this header use 11-point type, while the page number and the header
            // code line use 8.
            Font f10 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f81 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            // Relative widths 19:17:11:2 out of 49; the last column is only wide enough for the
            // total-page image.
            int[] widths = new int[]{19, 17, 11, 2};
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8F);
            // The table is placed absolutely, so it needs a total width before writeSelectedRows.
            // The width is the page width minus the left and right template margins.
            float totalWidth = document.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            table.setWidths(widths);

            // 表头
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            // Printed through reportCode() rather than a literal, so an override changes only this
            // code and keeps the rest of the header.
            cell.setPhrase(new Paragraph(reportCode() + "  " + MyConfig.product().pdfSysName() + " 0000-00000000", f81));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // title
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setHorizontalAlignment(Element.ALIGN_TOP);
            cell3.setColspan(2);
            cell3.setRowspan(2);
            cell3.setPaddingLeft(-2F);
            // Negative padding pulls the title up and left inside its two-row, two-column block,
            // keeping the header short enough for the 88-unit margin.
            cell3.setPaddingTop(-15F);
            cell3.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell3);

            // 页码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Uses the writer's current page number, so each page shows its own number; the total
            // count image follows in the last column.
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);

            // 总页数
            PdfPCell cell2 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell2.setBorder(-1);
            cell2.setRight(0);
            table.addCell(cell2);

            // 条形码部分 2row
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setColspan(2);
            cell1.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            // Bar height 11 keeps the two-row barcode block, in the right two columns under the
            // page number, low enough to fit the header band.
            code128.setBarHeight(11F);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell1.setImage(image);
            table.addCell(cell1);

            // 第3行
            cell = new PdfPCell();
            cell.setBorder(-1);
            // Only two columns are free on this row because the barcode still occupies the right
            // two, so the department, date and ManageNo_ line spans the left pair.
            cell.setColspan(2);
            cell.setPaddingTop(11F);
            cell.setPaddingLeft(-1F);
            String text = String.format("生产部门：%s　　生产日期：%s 　　管理编号：%s", head.getString("DeptName"), head.getFastDate("TBDate_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 第4行
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            // Negative top padding pulls the full-width remark row up against the line above.
            cell.setPaddingTop(-3F);
            cell.setPaddingLeft(-1F);
            cell.setPhrase(new Paragraph(String.format("备注说明: %s", head.getString("Remark_")), f10));
            table.addCell(cell);

            // Writes rows 0 up to, but not including, 9, which covers all five rows built here.
            // The table is anchored at the left margin, 20 units below the page top, on the direct
            // content.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage declares no checked exceptions, so any failure (font, image or barcode) is
            // rethrown wrapped in ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

    /** 页首右上角的报表编号；同版式的 BA06 至 BA09 以各自的编号及栏位印出 */
    protected String reportCode() {
        // Defaults to this report's own code; onEndPage prints it first in the top-right header
        // line.
        return "BA11-L2";
    }
}
