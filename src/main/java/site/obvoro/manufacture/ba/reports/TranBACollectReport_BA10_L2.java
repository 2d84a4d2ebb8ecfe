/*
 * Prints an outsourced-processing order as a PDF on a fixed custom page size, with an item table,
 * a quantity total row, a sign-off footer and a header repeated on each page. The constructor sets
 * the page size, the top margin and the file name, and the header reuses that file name as its
 * title after CorpName_. initColumns defines seven item columns, and outputTableSum adds cells in
 * that same column order. outputReportFoot and onEndPage both read the data set's head row for the
 * users, department, date, remark and the TBNo_ barcode.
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

public class TranBACollectReport_BA10_L2 extends AbstractTranReport {

    public TranBACollectReport_BA10_L2(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        // The top margin keeps the table body below the header block that onEndPage draws from 20
        // units under the page top; a smaller value lets body rows run into the title and barcode.
        this.getTemplate().setMarginTop(100F);
        // The header prints this file name straight after CorpName_, so it is part of the page
        // title as well as the output name.
        this.getTemplate().setFileName("委外加工单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // 设置报表格式
        template.addColumn(new StringColumn("It_", "序", 2));
        // Desc_ and Spec_ share one column. Widths are relative shares, 2+16+4+3+6+3+10 = 44, so
        // this column gets 16/44 of the row.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("OrdNo_", "订单号", 6));
        template.addColumn(new StringColumn("OrdIt_", "订序", 3));
        template.addColumn(new StringColumn("Remark_", "到货期限", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object serves every total cell; PdfPTable.addCell copies the cell, so each
        // added cell keeps the text, alignment and colspan set just before its add.
        PdfPCell cell = this.createDataCell();

        // 求和合计
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the sequence and description columns; with the quantity cell and four
        // blanks the row covers all seven columns (2+1+4).
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The '#.##' pattern keeps at most two decimals and drops trailing zeros, so a Num_ total
        // of 12.50 prints as 12.5.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        // Colspan has to go back to 1 here, or the quantity and every blank after it would also
        // span two columns.
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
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
        // Three equal-width sign-off cells: a blank reviewer line for a handwritten name, then the
        // printing user and the preparer from the head row.
        PdfPTable table = new PdfPTable(3);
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

        // Because the same cell is reused, padding set here carries into later adds: the print
        // cell gets 50 left padding, the preparer cell 70, and the reviewer cell keeps the
        // default.
        cell.setPaddingLeft(50);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPaddingLeft(70);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are created on every call. Any failure is wrapped in ExceptionConverter
            // because this callback declares no checked exceptions.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f81 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            // Relative widths 19:15:13:2 out of 49; the narrow last column only holds the
            // total-page image beside the page number.
            int[] widths = new int[]{19, 15, 13, 2};
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8F);
            // writeSelectedRows needs a fixed table width to place the table absolutely, so the
            // width is set first: the page width minus both template margins.
            float totalWidth = document.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            table.setWidths(widths);

            // 表头
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("BA10-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f81));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // title
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setHorizontalAlignment(Element.ALIGN_TOP);
            cell3.setColspan(2);
            // The title fills the left two columns of the next two rows, so the page number and
            // total-page cells fill the right two columns of the first of those rows.
            cell3.setRowspan(2);
            cell3.setPaddingBottom(20F);
            cell3.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell3);

            // 页码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setColspan(1);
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
            cell1.setPaddingLeft(20F);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(18F);
            // Builds the Code 128 barcode of TBNo_ against the under-content canvas, with default
            // colours because both colour arguments are null.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell1.setImage(image);
            table.addCell(cell1);

            // 第3行
            String text = String.format("加工部门：%s 　　　单据日期：%s",
                    head.getString("DeptName"), head.getFastDate("TBDate_"));
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(2F);
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 第4行
            text = String.format("备注说明 ：%s", head.getString("Remark_"));
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(2F);
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // Rows 0 up to, but not including, 9 are written, which covers every row built here.
            // The top-left corner is placed at the left margin, 20 units below the page top.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
