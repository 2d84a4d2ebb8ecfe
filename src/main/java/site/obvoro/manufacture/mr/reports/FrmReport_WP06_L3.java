/*
 * Renders a PDF task sheet from a list of data sets, one body table per data set, using the
 * columns set up in initColumns. For each entry, outputBody makes it the template's current data
 * set and builds the body table. outputTableSum then appends a picking section to that same table,
 * parsed from the JSON in the head field BADataSet. Between entries, a signature footer from
 * outputReportFoot is added and a new page is started. onEndPage draws a header at a fixed spot
 * near the top of each page, with company name, file name, page number and order fields taken from
 * the current head row.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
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

public class FrmReport_WP06_L3 extends AbstractTranReport {
    /**
     * Data sets that outputBody renders, one body table each. It starts empty, so outputBody adds
     * nothing until setList supplies entries. It must not be null when outputBody runs.
     */
    private List<DataSet> list = new ArrayList<>();

    /**
     * Sets the file name, top margin and a 216 by 139 page size on the shared template. onEndPage
     * reads the same file name back as part of the header title.
     */
    public FrmReport_WP06_L3(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("生产任务单");
        getTemplate().setMarginTop(62);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    /**
     * Order matters in this loop: setDataSet must run before createBodyTable and outputTableSum,
     * because both read the template's current data set, and onEndPage reads its head too. The
     * footer is built from the ds argument, not from the list entry, and is skipped when
     * outputReportFoot returns null. After the last entry no footer or page break is added here.
     * With three entries the sequence is table, footer, new page, table, footer, new page, table.
     */
    @Override
    public void outputBody(Document document, DataSet ds) throws DocumentException, IOException {
        for (int i = 0; i < list.size(); i++) {
            getTemplate().setDataSet(list.get(i));
            PdfPTable table = createBodyTable(getTemplate().getColumns(), list.get(i));
            this.outputTableSum(table);
            document.add(table);
            if (i != list.size() - 1) {
                table = this.outputReportFoot(ds);
                if (table != null) {
                    document.add(table);
                }
                document.newPage();
            }
        }
    }

    /**
     * Six columns are registered, and outputTableSum depends on that count: its title cells span 6
     * and each of its rows adds exactly six cells. Adding or removing a column here means changing
     * that method too.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        ComplexColumn desc = new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20);
        desc.setAlign("left");
        template.addColumn(desc);
        template.addColumn(new NumberColumn("PlanNum_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("null", "完成数量", 8));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Appends the picking section to the body table instead of creating a separate table.
     * BADataSet in the current head row holds a JSON data set, and if it has no records nothing is
     * added. Otherwise this adds a two-row title, then one line with the pick number and remark
     * from that data set's head, then a heading row, then one row per record.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        DataSet bvDS = new DataSet();
        bvDS.setJson(getTemplate().dataSet().head().getString("BADataSet"));

        if (!bvDS.eof()) {
            DataRow bvRow = bvDS.head();

            Font font = new Font(getChineseFont(), 10, Font.NORMAL);
            Font title = new Font(getChineseFont(), 16, Font.NORMAL);
            PdfPCell cell = new PdfPCell();
            cell.setColspan(6);
            cell.setRowspan(2);
            cell.setBorder(-1);
            cell.setPaddingTop(10);
            cell.setPhrase(new Paragraph("生产领料明细", title));
            tableBody.addCell(cell);

            // The same cell object is reused, so rowspan and top padding are reset here. Otherwise
            // the info line would inherit the title's two rows and padding of 10.
            cell.setRowspan(1);
            cell.setPaddingTop(0);
            cell.setPhrase(new Paragraph(String.format("领料单号：%s    备注说明：%s",
                    bvRow.getString("TBNo_"), bvRow.getString("Remark_")), font));
            tableBody.addCell(cell);

            PdfPCell cell1 = new PdfPCell();
            cell1.setColspan(1);
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setPaddingTop(5);
            cell1.setPaddingBottom(5);
            cell1.setPhrase(new Paragraph("序", font));
            tableBody.addCell(cell1);
            cell1.setPhrase(new Paragraph("品名/规格", font));
            tableBody.addCell(cell1);
            cell1.setPhrase(new Paragraph("数量", font));
            tableBody.addCell(cell1);
            cell1.setPhrase(new Paragraph("单位", font));
            tableBody.addCell(cell1);
            cell1.setPhrase(new Paragraph("已领数量", font));
            tableBody.addCell(cell1);
            cell1.setPhrase(new Paragraph("备注", font));
            tableBody.addCell(cell1);
            // first() followed by fetch() visits each record once. The loop writes exactly six
            // cells per record so rows stay aligned with the six columns.
            bvDS.first();
            while (bvDS.fetch()) {
                cell1.setPhrase(new Paragraph(bvDS.getString("It_"), font));
                tableBody.addCell(cell1);

                // Alignment stays set on the reused cell, so it is switched to left for the
                // description and remark and back to center after each. The reset at the end of
                // the loop keeps the next record's sequence number centered.
                cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell1.setPhrase(new Paragraph(bvDS.getString("Desc_") + "," + bvDS.getString("Spec_"), font));
                tableBody.addCell(cell1);
                cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell1.setPhrase(new Paragraph(Utils.formatFloat("0.####", bvDS.getDouble("Num_")), font));
                tableBody.addCell(cell1);
                cell1.setPhrase(new Paragraph(bvDS.getString("Unit_"), font));
                tableBody.addCell(cell1);
                // The already-picked column gets a single space, so it prints blank.
                cell1.setPhrase(new Paragraph(" ", font));
                tableBody.addCell(cell1);
                cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell1.setPhrase(new Paragraph(bvDS.getString("Remark_"), font));

                tableBody.addCell(cell1);
                cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            }

        }
    }

    /**
     * Builds a five-column row of borderless signature labels when the BADataSet JSON in ds's head
     * row has records. Returns null otherwise, which outputBody treats as no footer.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        DataSet efmDS = new DataSet();
        efmDS.setJson(ds.head().getString("BADataSet"));
        if (!efmDS.eof()) {
            PdfPTable t = new PdfPTable(5);
            t.setWidthPercentage(100);  //宽度100%填充
            t.setHorizontalAlignment(Element.ALIGN_LEFT);//设置表格的显示位置
            t.setKeepTogether(true); //设置表格不能拆分
            PdfPCell c = new PdfPCell();
            c.setHorizontalAlignment(Element.ALIGN_TOP);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBorder(-1);
            c.setPaddingTop(5);
            c.setColspan(1);

            Paragraph pa = new Paragraph("批准：", getFont10());
            c.setPhrase(pa);
            t.addCell(c);

            pa = new Paragraph("业务：", getFont10());
            c.setPhrase(pa);
            t.addCell(c);

            pa = new Paragraph("采购：", getFont10());
            c.setPhrase(pa);
            t.addCell(c);

            pa = new Paragraph("领料：", getFont10());
            c.setPhrase(pa);
            t.addCell(c);

            pa = new Paragraph("仓库：", getFont10());
            c.setPhrase(pa);
            t.addCell(c);

            return t;
        }
        return null;
    }

    /**
     * Draws the header straight onto the page content at absolute coordinates, outside the flowing
     * body. Any exception, including the checked ones from setWidths and Image.getInstance, is
     * rethrown wrapped in iText's unchecked ExceptionConverter, because this override declares
     * none.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font foot = new Font(getChineseFont(), 8, Font.NORMAL);
            Font footInfo = new Font(getChineseFont(), 8, Font.NORMAL);
            Font title = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());//页眉长度
            // Relative column widths totalling 49, split 19:15:13:2. The first column gets 19/49,
            // about 39% of the width between the template's left and right margins; the page-total
            // image column gets only 2/49.
            int[] rows = new int[]{19, 15, 13, 2};
            table.setWidths(rows);
            PdfPCell cellTop = new PdfPCell();
            cellTop.setBorder(-1);
            cellTop.setHorizontalAlignment(Element.ALIGN_TOP);
            cellTop.setColspan(2);
            cellTop.setRowspan(2);//占用空间行数
            // The title spans two columns and two rows, so the second row only has room for the
            // page number and the total-page image, in columns three and four.
            cellTop.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), title));
            table.addCell(cellTop);

            PdfPCell cellTop1 = new PdfPCell();
            cellTop1.setBorder(-1);
            cellTop1.setPhrase(new Paragraph("WP06-L3  " + MyConfig.product().pdfSysName() + " 0000-00000000", footInfo));
            cellTop1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTop1.setColspan(2);
            table.addCell(cellTop1);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", foot));
            table.addCell(cell);

            // The image built from getTotalPage() sits in the last column, right after the page
            // number cell.
            Image total = Image.getInstance(getTotalPage());
            PdfPCell cells = new PdfPCell(total);
            cells.setBorder(-1);
            cells.setRight(0);
            table.addCell(cells);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setColspan(4);
            // The third row spans all four columns and is filled from OrdNo_, OrdIt_, SellsName
            // and the WPDate_ date of the current head row.
            String cz = String.format("生产订单：%s   订序：%s  主责业务：%s   上线日期：%s", head.getString("OrdNo_"),
                    head.getString("OrdIt_"), head.getString("SellsName"), head.getFastDate("WPDate_"));

            cell1.setPhrase(new Paragraph(cz, font10));
            table.addCell(cell1);

            // Writes rows 0 up to 9. The table has only three rows, so all of them are drawn, with
            // the left edge at the template's left margin and the top edge 20 below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Returns the same list object that outputBody iterates, so changes made through it affect the
     * next render.
     */
    public List<DataSet> getList() {
        return list;
    }

    /**
     * Replaces the list that outputBody iterates. The argument is stored as given, not copied.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
