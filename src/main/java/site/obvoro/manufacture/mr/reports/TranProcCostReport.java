/*
 * Prints a production hand-over sheet on a 216 by 139 page, where one report covers several data
 * sets from a list. outputBody gives each set its own table and page run, making it the template's
 * current data set first. onEndPage reads that current set's head row to draw a title and order
 * header at the top and, through createCheckInfo, a remark and sign-off block near the bottom of
 * each page. setList must be called before output, because outputBody reads the list without a
 * null check.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranProcCostReport extends AbstractTranReport {
    /**
     * Data sets printed in list order; each becomes the template data set in turn.
     */
    private List<DataSet> list;

    public TranProcCostReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("产品《生产通知》交接表");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The 65 top and 70 bottom margins leave the bands in which onEndPage draws its header and
        // sign-off tables.
        getTemplate().setMarginTop(65);
        getTemplate().setMarginBottom(70);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // All data sets in the list share these twelve columns.
        template.addColumn(new StringColumn("Remark_", "生产批号", 6));
        template.addColumn(new StringColumn("DescSpec", "产品名称", 12).setAlign("left"));
        template.addColumn(new NumberColumn("MakeNum_", "制令数量", 6));
        template.addColumn(new StringColumn("StepName_", "工序", 5));
        template.addColumn(new NumberColumn("ProcUP", "工价", 4));

        template.addColumn(new NumberColumn("Wage", "工资", 4));
        template.addColumn(new StringColumn("UpdateDate", "完成时间", 6));
        template.addColumn(new StringColumn("DeptName", "操作人", 5));
        template.addColumn(new StringColumn("Num", "数量", 4));
        template.addColumn(new StringColumn("WageSub", "工资小计", 6));

        template.addColumn(new StringColumn("TakeName", "下工序负责人", 5));
        template.addColumn(new StringColumn("Remark", "备注", 6).setAlign("left"));
    }


    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // setDataSet comes before add so that page events fired while this table is laid out, and
        // at the page break, read this set's head row. newPage is skipped after the last set so no
        // break follows it, and an empty list adds nothing.
        for (int i = 0; i < getList().size(); i++) {
            getTemplate().setDataSet(getList().get(i));
            document.add(createBodyTable(getTemplate().getColumns(), getList().get(i)));
            if (i != getList().size() - 1) {
                document.newPage();
            }

        }

    }


    /**
     * Left empty, so no summary row follows each body table.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * Builds the bottom block: the head's FootRemark_ across all five columns in 8-point type,
     * then five sign-off cells, the last filled with PrintUser. One borderless cell is reused,
     * with only its text and span changing between addCell calls.
     */
    public PdfPTable createCheckInfo(DataSet dataSet) {
        PdfPTable table = null;
        DataRow head = dataSet.head();
        //底部信息
        table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(head.getString("FootRemark_"), new Font(getChineseFont(), 8, Font.NORMAL)));
        cell.setColspan(5);
        table.addCell(cell);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审批：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("质检：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("本工序负责人：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制表：%s", head.getString("PrintUser")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Header widths are 21:15:13:3:2. Row one holds the title over three columns, the page
            // text and the total-pages image. Row two holds process over two columns and print
            // date over three. Row three holds order number, step and part code, the last over
            // three columns.
            int[] intb = {21, 15, 13, 3, 2};
            table.setWidths(intb);

            //标题
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setColspan(3);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(cell4);

            //页数
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setColspan(1);
            cell2.setPadding(1);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell2.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            cell2.setUseAscender(true);
            // This later ALIGN_MIDDLE replaces the ALIGN_BOTTOM set above, so the page text is
            // centered vertically.
            cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setPadding(1);
            cell3.setRight(0);
            cell3.setUseAscender(true);
            cell3.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            table.addCell(cell3);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(2);
            cell7.setPadding(1);
            cell7.setPhrase(new Paragraph(String.format("制程：%s", head.getString("ProcName_")), f10));
            table.addCell(cell7);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(3);
            cell9.setPadding(1);
            cell9.setPhrase(new Paragraph(String.format("打单日期：%s", head.getString("PrintTime_")), f10));
            table.addCell(cell9);

            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(1);
            cell10.setPadding(1);
            cell10.setPhrase(new Paragraph(String.format("制令单号：%s", head.getString("TBNo_")), f10));
            table.addCell(cell10);

            PdfPCell cell111 = new PdfPCell();
            cell111.setBorder(Rectangle.UNDEFINED);
            cell111.setColspan(1);
            cell111.setPadding(1);
            cell111.setPhrase(new Paragraph(String.format("制序：%s", head.getString("It_")), f10));
            table.addCell(cell111);

            PdfPCell cell121 = new PdfPCell();
            cell121.setBorder(Rectangle.UNDEFINED);
            cell121.setColspan(3);
            cell121.setPadding(1);
            cell121.setPhrase(new Paragraph(String.format("料品编号：%s", head.getString("PartCode_")), f10));
            table.addCell(cell121);

            // Rows 0 to 9 cover all three header rows; the table's top sits 20 points below the
            // page's top edge.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());

            //底部审核信息
            PdfPTable tableSum = createCheckInfo(getTemplate().dataSet());
            // The sign-off block is rebuilt each page from the current data set. Its total width
            // must be set before getTotalHeight and absolute writing give usable results. Placing
            // its top at bottom + height + 35 puts its lower edge 35 points above the page bottom.
            tableSum.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            tableSum.writeSelectedRows(0, 2, getTemplate().getMarginLeft(), document.getPageSize().getBottom() + tableSum.getTotalHeight() + 35, writer.getDirectContent());


        } catch (Exception de) {
            // Any failure is rethrown unchecked, as the page-event method declares no checked
            // exceptions.
            throw new ExceptionConverter(de);
        }

    }

    /**
     * Returns the stored list as is, which is null until setList is called.
     */
    public List<DataSet> getList() {
        return list;
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
