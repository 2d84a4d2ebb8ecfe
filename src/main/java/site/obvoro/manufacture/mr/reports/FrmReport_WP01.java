/*
 * Prints several material-issue documents into one A4 PDF, one for each data set in list.
 * outputBody makes each set the template's current data set and writes its table and total.
 * Between documents it adds the signature footer and a page break. onEndPage reads the head of
 * whichever data set is current, so each page header shows the document printed on that page.
 * reportCode is protected so a subclass can print a different code in the header.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/**
 * 派工单的领料单（A4）：每个派工单所领的领料单一张，页首为领料单单头
 */
public class FrmReport_WP01 extends AbstractTranReport {
    /**
     * Starts as an empty list, in which case outputBody writes no table. setList stores the list
     * it is given.
     */
    private List<DataSet> list = new ArrayList<>();

    public FrmReport_WP01(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("生产领料单");
        // A page of 210 by 297 is A4 in millimetres. The top margin leaves room for the header
        // drawn by onEndPage.
        getTemplate().setMarginTop(62);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void outputBody(Document document, DataSet ds) throws DocumentException, IOException {
        // Here ds is used only for the footer between documents; the rows come from the list
        // entries.
        for (int i = 0; i < list.size(); i++) {
            // Set before the table is added so that pages ending during this document get its head
            // in their header.
            getTemplate().setDataSet(list.get(i));
            PdfPTable table = createBodyTable(getTemplate().getColumns(), list.get(i));
            this.outputTableSum(table);
            document.add(table);
            // The last document gets no footer or page break in this loop.
            if (i != list.size() - 1) {
                table = this.outputReportFoot(ds);
                if (table != null) {
                    document.add(table);
                }
                // newPage runs before the next setDataSet, so the page being closed still shows
                // this document's head.
                document.newPage();
            }
        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料号", 6));
        ComplexColumn desc = new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16);
        desc.setAlign("left");
        template.addColumn(desc);
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("CWCode_", "仓别", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four equal signature cells: approval, warehouse, receiver, and preparer with AppUser_
        // from the given head. Between documents outputBody passes its own ds, so that is the
        // preparer printed there, not the list entry's.
        PdfPTable t = new PdfPTable(4);
        t.setWidthPercentage(100);
        PdfPCell c = new PdfPCell();
        c.setBorder(-1);
        c.setPaddingTop(5);
        for (String text : new String[]{"批准：", "仓库：", "领料：", "制单：" + dataSet.head().getString("AppUser_")}) {
            c.setPhrase(new Paragraph(text, getFont10()));
            t.addCell(c);
        }
        return t;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font foot = new Font(getChineseFont(), 8, Font.NORMAL);
            Font title = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Weights 19:15:13:2. The title fills the left two columns over two rows, and the
            // report code fills the right two on the first row. The page label and total-page
            // image share the right two on the second row.
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cellTop = new PdfPCell();
            cellTop.setBorder(-1);
            cellTop.setColspan(2);
            cellTop.setRowspan(2);
            // The title is the company name followed by the file name.
            cellTop.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), title));
            table.addCell(cellTop);

            PdfPCell cellTop1 = new PdfPCell();
            cellTop1.setBorder(-1);
            // The report code and the configured system name, in the 8-size font.
            cellTop1.setPhrase(new Paragraph(reportCode() + "  " + MyConfig.product().pdfSysName(), foot));
            cellTop1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTop1.setColspan(2);
            table.addCell(cellTop1);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", foot));
            table.addCell(cell);

            PdfPCell cells = new PdfPCell(Image.getInstance(getTotalPage()));
            cells.setBorder(-1);
            table.addCell(cells);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setColspan(4);
            // The third row shows number, date (read as a string), department from DeptName, and
            // management number.
            cell1.setPhrase(new Paragraph(String.format("领料单号：%s   领料日期：%s   领料部门：%s   管理编号：%s",
                    head.getString("TBNo_"), head.getString("TBDate_"), head.getString("DeptName"),
                    head.getString("ManageNo_")), font10));
            table.addCell(cell1);

            // The row range 0 to 9 covers all three rows built. They are written at the left
            // margin, 20 units below the top of the page.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so errors are wrapped in the unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }

    /** 页首的报表编号（WP03 以 L3 版面印出同一报表） */
    protected String reportCode() {
        // Default code printed in the page header.
        return "WP01-A4";
    }
}
