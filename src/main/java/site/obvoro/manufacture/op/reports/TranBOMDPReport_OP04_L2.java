/*
 * Prints the transfer-out report as a PDF on a 216 by 139 page. The constructor sets the file name
 * and margins, initColumns defines nine detail columns, and outputTableSum writes a totals row
 * whose spans must add up to those nine. outputReportFoot writes one signature row, and onEndPage
 * draws the header block on each page from the data set head. Subclasses keep the page size,
 * header and footer and replace the file name, columns, totals row and signer labels.
 */
package site.obvoro.manufacture.op.reports;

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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

/**
 * 生产报工单（转出单）：216 x 139 页面，按单序列出订单、品名规格、转出数量、报废数量与件数。
 */
public class TranBOMDPReport_OP04_L2 extends AbstractTranReport {

    public TranBOMDPReport_OP04_L2(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("转出单");
        // The top margin of 82 leaves room for the header that onEndPage draws absolutely near the
        // top edge.
        getTemplate().setMarginTop(82);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginLeft(15);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order and count fix the colspans used by outputTableSum; adding or moving a
        // column means changing those spans too.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("OrdNo_", "订单单号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new StringColumn("ProcName_", "制程", 5));
        template.addColumn(new NumberColumn("Num_", "转出数量", 4));
        template.addColumn(new NumberColumn("SrcapNum_", "报废数量", 4));
        template.addColumn(new NumberColumn("Num1_", "件数", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // 输出合计内容
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "SrcapNum_", "Num1_"});
        sum.run();
        cell.setHorizontalAlignment(4);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // Sums are printed with pattern #.##, which gives at most two decimals.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("SrcapNum_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num1_")), getFont10()));
        tableBody.addCell(cell);
        cell.setColspan(2);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three columns: the two labels from signers() first, then the creator. The cell is
        // reused, and its top padding of 30 leaves writing space above the labels.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        // 设置footer内容样式
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(30);
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        DataRow head = dataSet.head();
        // 第一行写入
        for (String signer : signers()) {
            cell.setPhrase(new Paragraph(signer, getFont10()));
            table.addCell(cell);
        }
        // Prints the AppUser_ value from the head as stored; no name lookup is done here.
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // 输出页脚和页眉
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8f);
            float totalWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            // Relative widths 19:15:13:2 over four columns: the title spans the first two, the
            // page number text takes the third, and the getTotalPage image takes the fourth.
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(4);
            cell2.setColspan(2);
            cell2.setPaddingBottom(15);
            // The title is the company name followed by the template's file name, so each
            // subclass's setFileName changes the printed title.
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell3.setVerticalAlignment(PdfPCell.ALIGN_TOP);
            cell3.setColspan(1);
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0f);
            table.addCell(cell4);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setColspan(4);
            cell6.setPhrase(new Paragraph(String.format("报工部门：%s　转至部门：%s　报工单号：%s　报工日期：%s",
                    head.getString("DeptName_"), head.getString("TakeDeptName_"), head.getString("TBNo_"),
                    head.getFastDate("TBDate_")), f10));
            table.addCell(cell6);

            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setColspan(4);
            cell11.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell11);

            // The row range 0 to 9 covers the three rows built above; the x position follows the
            // left margin so the header lines up with the body.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure is wrapped in iText's
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

    /** 页尾制单人前的两个签名栏；同版式的计件单、制程报工单、返工单各有其签名栏 */
    protected String[] signers() {
        // Exactly two labels keep the three-column footer row complete with the creator cell.
        return new String[]{"收货人：", "仓管："};
    }
}
