/*
 * Renders a dispatch sheet whose body uses the five columns set up in initColumns. outputTableSum
 * appends a picking section and a totals row to that same body table, built from the JSON stored
 * in the head field BADataSet. outputReportFoot builds a three-cell signature row from that JSON
 * data set and returns null when it has no records. onEndPage draws a full header on page 1
 * (title, page number, management number and date) and only the page number on later pages. It
 * then narrows the document margins for the pages that follow.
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

public class FrmReport_WP07_L2 extends AbstractTranReport {

    /**
     * Sets the file name, a 216 by 139 page size and all four margins on the shared template.
     * onEndPage uses the left and right margins to size its header, and puts the file name into
     * the title.
     */
    public FrmReport_WP07_L2(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("派工单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(72);
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
    }

    /**
     * Five columns, and outputTableSum depends on that count. Its title spans 5, its info line
     * splits 2 + 3, and every heading, record and totals row adds five cells.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        //增加标题列
        template.addColumn(new StringColumn("It_", "序", 2));
        ComplexColumn desc = new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20);
        desc.setAlign("left");
        template.addColumn(desc);
        template.addColumn(new NumberColumn("MakeNum_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Parses the BADataSet JSON from the template's current head row and adds nothing when it has
     * no records. Otherwise it appends a two-row title, then an info line with the pick number and
     * pick date from that data set's head, then a heading row, one row per record, and a totals
     * row.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        DataSet bvDS = new DataSet();
        bvDS.setJson(getTemplate().dataSet().head().getString("BADataSet"));

        if (!bvDS.eof()) {
            DataRow bvRow = bvDS.head();

            Font font = getFont10();
            Font title = new Font(getChineseFont(), 16, Font.NORMAL);
            PdfPCell cell = new PdfPCell();
            cell.setColspan(5);
            cell.setRowspan(2);
            cell.setBorder(-1);
            cell.setPaddingTop(10);
            cell.setPhrase(new Paragraph("生产领料明细", title));
            tableBody.addCell(cell);

            // The cell is reused, so rowspan and colspan are reset here. The pick-number cell
            // takes 2 columns and the date cell after it takes the remaining 3 of the 5.
            cell.setRowspan(1);
            cell.setColspan(2);
            cell.setPaddingTop(10);
            cell.setPhrase(new Paragraph(String.format("领料单号：%s",
                    bvRow.getString("TBNo_")), font));

            tableBody.addCell(cell);

            cell.setRowspan(1);
            cell.setColspan(3);
            cell.setPaddingTop(10);
            // Left padding of 27 and bottom padding of 3 shift the date text within its
            // three-column cell. These values stay on the cell object because nothing resets them.
            cell.setPaddingLeft(27);
            cell.setPaddingBottom(3);
            cell.setPhrase(new Paragraph(String.format("领料日期：%s", bvRow.getFastDate("TBDate_")), font));
            tableBody.addCell(cell);


            PdfPCell cell1 = new PdfPCell();
            cell1.setColspan(1);
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setPaddingTop(5);
            cell1.setPaddingBottom(5);
            cell1.setPhrase(new Paragraph("序", font));
            tableBody.addCell(cell1);
            cell1.setPhrase(new Paragraph("品名规格", font));
            tableBody.addCell(cell1);
            cell1.setPhrase(new Paragraph("数量", font));
            tableBody.addCell(cell1);
            cell1.setPhrase(new Paragraph("单位", font));
            tableBody.addCell(cell1);
            cell1.setPhrase(new Paragraph("备注", font));
            tableBody.addCell(cell1);
            // Running total of the raw Num_ values; records with 1.5 and 2 give 3.5. Each row
            // formats its value with pattern 0.####, while the total uses #.##.
            double totalNum = 0;
            bvDS.first();
            while (bvDS.fetch()) {
                cell1.setPhrase(new Paragraph(bvDS.getString("It_"), font));
                tableBody.addCell(cell1);

                // Alignment stays set on the reused cell, so it is set to left for the description
                // and remark and back to center after each. This keeps the next record's sequence
                // number and quantity centered.
                cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell1.setPhrase(new Paragraph(bvDS.getString("Desc_") + "," + bvDS.getString("Spec_"), font));
                tableBody.addCell(cell1);

                cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell1.setPhrase(new Paragraph(Utils.formatFloat("0.####", bvDS.getDouble("Num_")), font));
                tableBody.addCell(cell1);
                cell1.setPhrase(new Paragraph(bvDS.getString("Unit_"), font));
                tableBody.addCell(cell1);

                cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell1.setPhrase(new Paragraph(bvDS.getString("Remark_"), font));

                tableBody.addCell(cell1);
                cell1.setHorizontalAlignment(Element.ALIGN_CENTER);

                totalNum += bvDS.getDouble("Num_");
            }
            // The totals row fills the five columns as 2 + 1 + 1 + 1: a label spanning sequence
            // and description, the total under quantity, then empty unit and remark cells. Colspan
            // goes back to 1 after the label so the last three cells take one column each.
            PdfPCell cell3 = new PdfPCell();
            cell3.setColspan(2);
            cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell3.setPaddingTop(5);
            cell3.setPaddingBottom(5);
            cell3.setPhrase(new Paragraph("汇总：", font));
            tableBody.addCell(cell3);
            cell3.setColspan(1);
            cell3.setPhrase(new Paragraph(Utils.formatFloat("#.##", totalNum), font));
            tableBody.addCell(cell3);
            cell3.setPhrase(new Paragraph("", getFont10()));
            tableBody.addCell(cell3);
            cell3.setPhrase(new Paragraph("", getFont10()));
            tableBody.addCell(cell3);

        }
    }


    /**
     * Builds three borderless signature cells. Only the first carries a value: the AppName_ field
     * from the head row of the BADataSet JSON in ds's head. Returns null when that data set has no
     * records, so the caller gets no footer.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        DataSet efmDS = new DataSet();
        efmDS.setJson(ds.head().getString("BADataSet"));

        if (!efmDS.eof()) {
            PdfPTable t = new PdfPTable(3);
            t.setWidthPercentage(100);  //宽度100%填充
            t.setHorizontalAlignment(Element.ALIGN_LEFT);//设置表格的显示位置
            t.setKeepTogether(true); //设置表格不能拆分
            PdfPCell c = new PdfPCell();
            c.setHorizontalAlignment(Element.ALIGN_TOP);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBorder(-1);
            c.setPaddingTop(5);
            c.setColspan(1);

            Paragraph pa = new Paragraph("制单：" + efmDS.head().getString("AppName_"), getFont10());
            c.setPhrase(pa);
            t.addCell(c);

            pa = new Paragraph("仓管：", getFont10());
            c.setPhrase(pa);
            t.addCell(c);

            pa = new Paragraph("审核：", getFont10());
            c.setPhrase(pa);
            t.addCell(c);

            return t;
        }
        return null;
    }

    /**
     * Page 1 gets four header rows: a code line across all columns; the title with page number and
     * total-page image; a blank spacer; then ManageNo_ and the TBDate_ date of the current head
     * row, each taking half the width. Other pages get one row with the page number and total-page
     * image. Exceptions are wrapped in ExceptionConverter because the method declares none.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font foot = new Font(getChineseFont(), 8, Font.NORMAL);
            Font title = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());//页眉长度
            // Relative widths totalling 42. The first and third columns each get 15/42, about 36%
            // of the width between the left and right margins; the page-total image column gets
            // 2/42.
            int[] rows = new int[]{15, 10, 15, 2};
            table.setWidths(rows);
            if (writer.getPageNumber() == 1) {
                PdfPCell cell3 = new PdfPCell();
                cell3.setBorder(-1);
                cell3.setPhrase(new Paragraph("WP07-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", foot));
                cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell3.setColspan(4);
                table.addCell(cell3);

                PdfPCell cellcp = new PdfPCell();
                cellcp.setBorder(-1);
                cellcp.setHorizontalAlignment(Element.ALIGN_TOP);
                cellcp.setColspan(2);
                cellcp.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), title));
                table.addCell(cellcp);

                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", foot));
                table.addCell(cell);

                Image total = Image.getInstance(getTotalPage());
                PdfPCell cells = new PdfPCell(total);
                cells.setBorder(-1);
                cells.setRight(0);
                table.addCell(cells);

                PdfPCell cell0 = new PdfPCell();
                cell0.setBorder(-1);
                cell0.setColspan(4);
                cell0.setPhrase(new Paragraph(" ", font10));
                table.addCell(cell0);

                cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(String.format("管理编号：%s", head.getString("ManageNo_")), font10));
                table.addCell(cell);


                cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(String.format("上线日期：%s", head.getFastDate("TBDate_")), font10));
                table.addCell(cell);

                // Rows 0 up to 9 cover all four header rows. The table's top edge sits 10 below
                // the page top.
                table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());

            } else {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                // Spanning three columns puts the page number directly before the image in the
                // last column, so this single row fills all four columns.
                cell.setColspan(3);
                cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", foot));
                table.addCell(cell);

                Image total = Image.getInstance(getTotalPage());
                PdfPCell cells = new PdfPCell(total);
                cells.setBorder(-1);
                cells.setRight(0);
                table.addCell(cells);
                // Writes that one row with its top edge 7 below the page top.
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7, writer.getDirectContent());

            }
            // iText applies new margins from the next page onward, so pages after the first start
            // their body 30 from the top, below the short page-number row drawn there.
            document.setMargins(10, 10, 30, 10);
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
