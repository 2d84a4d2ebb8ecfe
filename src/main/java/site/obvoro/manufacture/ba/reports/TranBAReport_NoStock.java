/*
 * Builds a PDF print layout for one transaction, taking every value from the template's data set:
 * its head row fills the page header, footer and signatures, and its detail rows fill a
 * seven-column body plus a totals row. onEndPage draws the header table at a fixed position on
 * each page, inside the space that the top margin of 110 set in the constructor leaves above the
 * body. outputTableSum and outputReportFoot add rows after the detail rows, and their cell counts
 * must match the column counts they are built for.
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

public class TranBAReport_NoStock extends AbstractTranReport {

    /**
     * The file name set here is also the title text that onEndPage appends to the head's
     * CorpName_.
     */
    public TranBAReport_NoStock(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("生产领料单");
        getTemplate().setMarginTop(110);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Seven columns with relative widths 2+18+4+3+8+3+18 = 56; any row added to the body, such
        // as the sum row, must fill exactly these seven columns.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("OrdNo_", "订单号", 8));
        template.addColumn(new StringColumn("OrdIt_", "订序", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 18).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for the whole sum row, so its colspan, alignment and phrase
        // are reset before each addCell.
        PdfPCell cell = this.createDataCell();
        // The total is taken over all detail rows of the template's data set, and only the Num_
        // field is summed.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the first two columns (序 and 品名规格), so the total falls under 数量; the
        // four empty cells that follow fill 单位, 订单号, 订序 and 备注, giving 2+1+4 = 7 columns.
        cell.setColspan(2);
        tableBody.addCell(cell);

        // 数量合计
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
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
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns: the remark row spans all five, then the five one-column signature cells
        // (审核, 领料, 仓管, 打印, 制单) fill exactly one row. Keep-together asks iText not to split this
        // footer across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);

        DataRow head = dataSet.head();

        // 备注
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        cell.setPaddingTop(6f);
        cell.setColspan(5);
        table.addCell(cell);
        // 一行签名
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("领料：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        table.addCell(cell);
        // 打印人
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        // 制单人
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, 0);
            Font f8 = new Font(getChineseFont(), 8, 0);
            Font f18 = new Font(getChineseFont(), 16, 0);

            DataRow head = getTemplate().dataSet().head();

            // Four columns in the ratio 19:15:13:2; the fixed total width is needed because
            // writeSelectedRows places the table at absolute coordinates instead of through the
            // document flow.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);

            // 计算出实际的宽度
            float totalWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            // First row: a small right-aligned line spanning all four columns that carries the
            // product's PDF system name.
            cell.setPhrase(new Paragraph(String.format("BA11-A4  %s 000-00000000", MyConfig.product().pdfSysName()), f8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            // 标题
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title spans columns 1–2 over two rows, so the page number and the total-page
            // image take columns 3 and 4 of the second row.
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);
            // 页号
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);
            // 总页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);
            // 单号条码
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            // The barcode cell spans columns 3–4 over two rows, beside the continuing title and
            // then the HeadRemark cell.
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the head's TBNo_; with null bar and text colors,
            // createImageWithBarcode uses the default colors.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1f);
            String deptNo = String.format("生产部门：%s  管理编号：%s  生产日期：%s",
                    head.getString("DeptName"),
                    head.getString("ManageNo_"),
                    head.getFastDate("TBDate_"));
            cell.setPhrase(new Paragraph(deptNo, f10));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph("", f10));
            table.addCell(cell);
            // 备注
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1f);
            String line = String.format("备注说明：%s", head.getString("Remark_"));
            cell.setPhrase(new Paragraph(line, f10));
            table.addCell(cell);

            // 空行
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph("", f10));
            table.addCell(cell);

            // Rows 0 to 8 are drawn; iText limits the end index to the rows that exist. The top
            // edge is 20 points below the page top, so the header must fit within about 90 points
            // to stay clear of the body, which starts at the 110-point top margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
