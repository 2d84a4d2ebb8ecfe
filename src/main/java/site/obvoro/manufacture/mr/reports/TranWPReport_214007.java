/*
 * Builds an injection-moulding production notice as a PDF from a template data set. The
 * constructor sets up the template, initColumns defines twelve detail columns, outputTableSum adds
 * two full-width total rows, and outputReportFoot builds a signature row. onEndPage draws a header
 * block at a fixed position on each page. The header and the totals both read the head row of the
 * template's data set, while the footer reads the head of the data set passed to it.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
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

public class TranWPReport_214007 extends AbstractTranReport {

    public TranWPReport_214007(HttpServletResponse response) {
        super(response);
        this.getTemplate().setBroadwise(true);
        this.getTemplate().setFileName("注塑生产通知单");
        // The 110-point top margin reserves space for the header that onEndPage draws from 20
        // points below the page top, so body rows start below it.
        this.getTemplate().setMarginTop(55 * 2);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Each column binds a data set field to a header label; the twelve columns here match the
        // span of 12 used by outputTableSum.
        template.addColumn(new StringColumn("It", "序", 2));
        template.addColumn(new StringColumn("Desc_", "名称", 8));
        template.addColumn(new StringColumn("Spec_", "模号", 10));
        template.addColumn(new StringColumn("MaterialDesc", "材质", 4));
        template.addColumn(new NumberColumn("MaterialWeight", "重量(g)", 4));
        template.addColumn(new StringColumn("TonerNo", "色粉编号", 7));
        template.addColumn(new NumberColumn("Stock_", "仓存数量", 4));
        template.addColumn(new NumberColumn("Num_", "单套用量", 4));
        template.addColumn(new NumberColumn("MakeNum_", "生产数量", 4));
        template.addColumn(new NumberColumn("UseMaterial", "用料(KG)", 4));
        template.addColumn(new NumberColumn("AssNum", "用量(份)", 4));
        template.addColumn(new StringColumn("Remark", "备注", 7));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object serves both total rows; only its phrase, alignment and span are set
        // again before the second add.
        PdfPCell cell = this.createDataCell();
        DataRow head = this.getTemplate().dataSet().head();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(head.getString("TotalMaterial"), this.getFont10()));
        // A span of 12 covers every detail column, so each total text takes a whole row.
        cell.setColspan(12);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(head.getString("TotalTonerNo"), this.getFont10()));
        cell.setColspan(12);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet headIn) {
        // 创建一个列数为5的表格
        PdfPTable footTable = new PdfPTable(5);
        // 设置表格的宽度百分比为100%
        footTable.setWidthPercentage(100);
        footTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeping the table together stops the signature block from being split across two pages.
        footTable.setKeepTogether(true);

        // 创建一个单元格并设置其属性
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);

        // The head comes from the headIn argument, not from the template's data set as in the
        // other methods.
        DataRow head = headIn.head();

        // This first row is an empty five-column spacer whose top padding of 6 separates the
        // signatures from the table above.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        footTable.addCell(cell);

        // The span goes back to 1 so the next five labels fill the five columns of a single row.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format("制表：%s", head.getString("PrintUser_")), this.getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph("仓务员：", this.getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph("货仓主管：", this.getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph("核准：", this.getFont10()));
        footTable.addCell(cell);

        // 返回创建的表格
        return footTable;
    }

    // 每页页眉设置
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage cannot throw checked exceptions, so any failure while building the header is
        // rethrown wrapped in ExceptionConverter.
        try {
            Font SSheiTtitle10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font SSheiTtitle8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font SSheiTtitle8B = new Font(this.getChineseFont(), 8, Font.NORMAL);
            // This 16-point font is used for the company name and the document title; the other
            // fonts are for smaller header text.
            Font SSheiTtitle18 = new Font(this.getChineseFont(), 8 * 2, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            // 表单头表格
            PdfPTable tableHead = new PdfPTable(4); // 4 列的表格
            tableHead.getDefaultCell().setMinimumHeight(8);
            // The usable width is the page width minus the template's left and right margins, so
            // the header lines up with the body table.
            float tableWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();

            tableHead.setTotalWidth(tableWidth); // 设置总宽度
            // The widths are relative, summing to 49; at a total width of 490, the columns would
            // be 120, 220, 130 and 20 points wide.
            tableHead.setWidths(new int[]{12, 22, 13, 2}); // 设置列宽比例

            // 表单编号、系统名称与电话
            PdfPCell celltit10 = new PdfPCell();
            celltit10.setBorder(PdfPCell.UNDEFINED);
            celltit10.setPhrase(new Paragraph("WP01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", SSheiTtitle8B));
            celltit10.setHorizontalAlignment(Element.ALIGN_RIGHT);
            celltit10.setColspan(4);
            tableHead.addCell(celltit10);

            // 公司名称
            PdfPCell cellcompany = new PdfPCell();
            cellcompany.setBorder(PdfPCell.UNDEFINED);
            cellcompany.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellcompany.setColspan(2);
            // The negative right padding widens the area in which the text is centred beyond the
            // two spanned columns, which moves the centred name to the right.
            cellcompany.setPaddingRight(-233);
            cellcompany.setPaddingBottom(5);
            cellcompany.setPhrase(new Paragraph("示例公司", SSheiTtitle18));
            tableHead.addCell(cellcompany);

            // 页数
            PdfPCell cellTitle2 = new PdfPCell();
            cellTitle2.setBorder(PdfPCell.UNDEFINED);
            cellTitle2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTitle2.setVerticalAlignment(Element.ALIGN_TOP);
            cellTitle2.setColspan(1);
            // The current page number comes from the writer; the narrow fourth column holds the
            // total-page image.
            cellTitle2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", SSheiTtitle8));
            tableHead.addCell(cellTitle2);
            // 总页数模板
            PdfPCell cellMergedTemplate = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cellMergedTemplate.setBorder(PdfPCell.UNDEFINED);
            cellMergedTemplate.setRight(0);
            tableHead.addCell(cellMergedTemplate);

            //注塑生产通知单
            PdfPCell cellcompanyTitle = new PdfPCell();
            cellcompanyTitle.setBorder(PdfPCell.UNDEFINED);
            cellcompanyTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellcompanyTitle.setColspan(4);
            cellcompanyTitle.setPaddingBottom(5);
            // The title is the file name set in the constructor, spread across all four columns.
            cellcompanyTitle.setPhrase(new Paragraph(this.getTemplate().getFileName(), SSheiTtitle18));
            tableHead.addCell(cellcompanyTitle);

            //TO：注塑部/货仓部/品质部/采购部
            PdfPCell cell_to = new PdfPCell();
            cell_to.setBorder(PdfPCell.UNDEFINED);
            cell_to.setColspan(2);
            cell_to.setPhrase(new Paragraph("TO：注塑部/货仓部/品质部/采购部　喷油，移印，透明件啤5%损耗", SSheiTtitle10));
            tableHead.addCell(cell_to);

            // 日期
            PdfPCell celldate = new PdfPCell();
            celldate.setBorder(PdfPCell.UNDEFINED);
            celldate.setColspan(2);
            // The date is today's date at rendering time, not a date taken from the data set.
            celldate.setPhrase(new Paragraph("日期：" + new Datetime().getDate(), SSheiTtitle10));
            tableHead.addCell(celldate);

            PdfPCell cellTitle4 = new PdfPCell();
            cellTitle4.setBorder(PdfPCell.UNDEFINED);
            cellTitle4.setColspan(1);
            cellTitle4.setPhrase(new Paragraph(String.format("单号：%s", head.getString("ManageNo_")), SSheiTtitle10));
            tableHead.addCell(cellTitle4);

            PdfPCell cellTitl5 = new PdfPCell();
            cellTitl5.setBorder(PdfPCell.UNDEFINED);
            cellTitl5.setColspan(1);
            cellTitl5.setPhrase(new Paragraph(String.format("产品名称：%s", head.getString("Desc_")), SSheiTtitle10));
            tableHead.addCell(cellTitl5);

            PdfPCell cellTitle7 = new PdfPCell();
            cellTitle7.setBorder(PdfPCell.UNDEFINED);
            cellTitle7.setColspan(2);
            // Num_ is read as a double and formatted with the pattern "#.####" before "PCS" is
            // appended.
            cellTitle7.setPhrase(new Paragraph(String.format("数量：%s PCS", Utils.formatFloat("#.####", head.getDouble("Num_"))), SSheiTtitle10));
            tableHead.addCell(cellTitle7);

            // 绘制到指定位置
            tableHead.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
