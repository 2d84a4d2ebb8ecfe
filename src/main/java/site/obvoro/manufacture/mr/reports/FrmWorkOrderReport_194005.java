/*
 * Renders a PDF production tracking sheet with one section for each DataSet in the list field.
 * outputBody walks that list in order. For each entry it makes the entry the template's current
 * dataset, adds a body table built from the columns that initColumns declares, and, between
 * entries, adds a signature footer from outputReportFoot and starts a new page. onEndPage draws a
 * fixed header grid at the top of each finished page, filled from the head row of whatever dataset
 * the template holds at that moment. That shared template dataset is the link between the loop and
 * the header, so setList must be called before output runs.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class FrmWorkOrderReport_194005 extends AbstractTranReport {
    /**
     * Sections to print, in output order, one DataSet each; it starts empty, so with no setList
     * call outputBody writes nothing.
     */
    private List<DataSet> list = new ArrayList<DataSet>();

    /**
     * Sets the output file name and the page margins, and calls setBroadwise(true) on the shared
     * template before any columns or data are added.
     */
    public FrmWorkOrderReport_194005(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("生产领料单");
        // Body content begins below this 136.5-point top margin, while onEndPage draws its header
        // grid from 10 points below the page's top edge.
        getTemplate().setMarginTop(136.5f);
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
        getTemplate().setBroadwise(true);
    }

    /**
     * Declares fifteen body columns, whose header labels match the fifteen-column header grid
     * drawn in onEndPage. All fifteen are built with the same field code "record", and the third
     * arguments add up to 61.
     */
    public void initColumns(PrintTemplate template) {
        // The "\r\n" inside a label splits that header text over two lines, as in the later
        // "加料数量\r\n(KG)" label.
        template.addColumn(new StringColumn("record", "生产\r\n日期", 3));
        template.addColumn(new StringColumn("record", "班次", 3));
        template.addColumn(new StringColumn("record", "操作员签名", 7));
        template.addColumn(new StringColumn("record", "生产时间", 4));
        template.addColumn(new StringColumn("record", "生产啤数", 4));
        template.addColumn(new StringColumn("record", "良品数", 3));
        template.addColumn(new StringColumn("record", "累计数", 3));
        template.addColumn(new StringColumn("record", "入库数", 3));
        template.addColumn(new StringColumn("record", "生产异常", 4));
        template.addColumn(new StringColumn("record", "品管签名", 4));
        template.addColumn(new StringColumn("record", "调机用时", 4));
        template.addColumn(new StringColumn("record", "领班签名", 4));
        template.addColumn(new StringColumn("record", "加料数量\r\n(KG)", 4));
        template.addColumn(new StringColumn("record", "加料员签名", 5));
        template.addColumn(new StringColumn("record", "备注", 6));
    }

    /**
     * The dataSet argument is used only to pass on to outputReportFoot, and that method ignores
     * it. Each section's rows come from the list field, so an empty list adds nothing to the
     * document.
     */
    @Override
    public void outputBody(Document document, DataSet dataSet)
            throws DocumentException, IOException {
        // getList() is called on every pass, so setList(null) before output makes this line throw
        // a NullPointerException.
        for (int i = 0; i < getList().size(); i++) {
            // This must run before the table is added. onEndPage reads
            // getTemplate().dataSet().head(), so each page finished while this section is being
            // laid out gets the header of list entry i.
            getTemplate().setDataSet(getList().get(i));
            document.add(createBodyTable(getTemplate().getColumns(), getList().get(i)));
            // Runs for every entry except the last. For a list of three, the footer and page break
            // follow entries 0 and 1 only, and nothing follows entry 2 in this loop.
            if (i != getList().size() - 1) {
                // outputReportFoot as written always returns a table, so the null check never
                // skips the add here.
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null)
                    document.add(tableSum);
                // Finishing the page here lets the header for entry i be drawn before the next
                // iteration switches the template to entry i+1.
                document.newPage();
            }
        }
    }

    /**
     * Adds nothing to the body table, so no summary row follows the data rows.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {

    }

    /**
     * Builds a one-row signature strip. It reads nothing from dataSet, so every section gets the
     * same labels.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Sixteen columns split into four cells of colspan 4, which fills exactly one row (4 × 4 =
        // 16). Changing a colspan without changing the column count would leave the row
        // incomplete.
        PdfPTable table = new PdfPTable(16);
        table.setWidthPercentage(100);// 表格宽度
        table.setHorizontalAlignment(0);
        // Keeping the table together stops the signature row from splitting across a page break.
        table.setKeepTogether(true);

        Font f11 = new Font(getChineseFont(), 11, Font.NORMAL);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph("制表：", f11));
        // Borders are removed only where cells meet. The first cell loses its right side, the
        // middle two lose both sides and the last loses its left, so the row shows as one outer
        // box with no inner dividers.
        cell.disableBorderSide(PdfPCell.RIGHT);
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        cell.setColspan(4);
        cell.disableBorderSide(PdfPCell.LEFT | PdfPCell.RIGHT);
        cell.setPhrase(new Paragraph("审核：", f11));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        cell.setColspan(4);
        cell.disableBorderSide(PdfPCell.LEFT | PdfPCell.RIGHT);
        cell.setPhrase(new Paragraph("厂长（经理）：", f11));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        cell.setColspan(4);
        // Final cell of the row: its left side is dropped to match the neighbour, and its right
        // border stays as the box's outer edge.
        cell.disableBorderSide(PdfPCell.LEFT);
        cell.setPhrase(new Paragraph("完成日期：", f11));
        table.addCell(cell);

        // The returned table is new on every call, so outputBody can add it once per section.
        return table;
    }

    /**
     * Draws the header grid straight onto the page's direct content rather than into the document
     * flow, so it does not push body rows down. Any exception, including a checked one from
     * setWidths or a StringIndexOutOfBoundsException from the date substring, is caught below and
     * rethrown wrapped in ExceptionConverter, because this method declares no checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f11 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // Fifteen columns, one for each body column declared in initColumns. Every row below
            // has to add up to 15 once earlier rowspans are counted, or the row stays open.
            PdfPTable table = new PdfPTable(15);
            table.getDefaultCell().setMinimumHeight(15);
            // The width comes from the live page size minus the two 10-point margins. On an
            // 842-point-wide page, for example, it is 842 − 10 − 10 = 822 points.
            float totalWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            // These are relative widths that sum to 70.15 and are scaled to totalWidth. The first
            // column gets 3.570 / 70.15 of it, about 41.8 points at 822.
            table.setWidths(new float[]{3.570f, 3.580f, 5f, 5f, 4f, 4f, 4f,
                    4f, 4f, 4f, 5f, 5f, 5f, 7f, 7f});
            // Row 0: a single title cell spanning all 15 columns.
            PdfPCell cell1 = new PdfPCell();
            cell1.setHorizontalAlignment(1);
            cell1.setColspan(15);
            cell1.setPhrase(new Paragraph("样板制造厂", f16));
            table.addCell(cell1);
            // Row 1: the one-column "客户：" label, followed by a 14-column heading cell, which gives
            // 1 + 14 = 15.
            PdfPCell cell2 = new PdfPCell();
            cell2.setColspan(1);
            cell2.setHorizontalAlignment(1);
            cell2.setPhrase(new Paragraph("客户：", f11));
            table.addCell(cell2);
            PdfPCell cell3 = new PdfPCell();
            cell3.setHorizontalAlignment(1);
            cell3.setColspan(14);
            // The negative left padding shifts the centred heading leftward inside its 14-column
            // span.
            cell3.setPaddingLeft(-25);
            cell3.setPhrase(new Paragraph("订单生产跟踪单", f16));
            table.addCell(cell3);

            // Row 2 is the label row: 1+1+1+1+4+1+1+3+1+1 = 15 columns. Label column positions
            // decide which column each value in rows 3–5 falls under.
            PdfPCell cell4 = new PdfPCell();
            cell4.setColspan(1);
            cell4.setHorizontalAlignment(1);
            cell4.setPhrase(new Paragraph("机台号", f10));
            table.addCell(cell4);
            PdfPCell cell5 = new PdfPCell();
            cell5.setColspan(1);
            cell5.setHorizontalAlignment(0);
            cell5.setPhrase(new Paragraph("周期(秒)", f10));
            table.addCell(cell5);
            PdfPCell cell6 = new PdfPCell();
            cell6.setColspan(1);
            cell6.setHorizontalAlignment(1);
            cell6.setPhrase(new Paragraph("下单日期", f10));
            table.addCell(cell6);
            PdfPCell cell7 = new PdfPCell();
            cell7.setColspan(1);
            cell7.setHorizontalAlignment(1);
            // Prints TBDate without its first two characters, so a value "abcdef" prints as
            // "cdef". A value shorter than two characters throws here, and the catch below wraps
            // the exception.
            cell7.setPhrase(new Paragraph(head.getString("TBDate").substring(2), f10));
            table.addCell(cell7);
            PdfPCell cell8 = new PdfPCell();
            cell8.setColspan(4);
            cell8.setHorizontalAlignment(1);
            cell8.setPhrase(new Paragraph("产品名称", f10));
            table.addCell(cell8);
            PdfPCell cell9 = new PdfPCell();
            cell9.setColspan(1);
            cell9.setHorizontalAlignment(1);
            cell9.setPhrase(new Paragraph("材料用量", f10));
            table.addCell(cell9);
            PdfPCell cell10 = new PdfPCell();
            cell10.setColspan(1);
            cell10.setHorizontalAlignment(1);
            cell10.setPhrase(new Paragraph("订单数量", f10));
            table.addCell(cell10);
            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(3);
            cell11.setHorizontalAlignment(1);
            cell11.setPhrase(new Paragraph("原料名称", f10));
            table.addCell(cell11);
            PdfPCell cell12 = new PdfPCell();
            cell12.setColspan(1);
            cell12.setHorizontalAlignment(1);
            cell12.setPhrase(new Paragraph("计划用量(KG)", f10));
            table.addCell(cell12);
            PdfPCell cell13 = new PdfPCell();
            cell13.setColspan(1);
            cell13.setHorizontalAlignment(1);
            cell13.setPhrase(new Paragraph("实际领料(KG)", f10));
            table.addCell(cell13);

            // Row 3 starts here. This blank cell sits in column 0 and spans rows 3–5, so those
            // later rows have one column fewer to fill.
            PdfPCell cell14 = new PdfPCell();
            // 行合并
            cell14.setColspan(1);
            cell14.setRowspan(3);
            cell14.setHorizontalAlignment(1);
            cell14.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell14);

            // Column 1, under the "周期(秒)" label, left blank.
            PdfPCell cell15 = new PdfPCell();
            cell15.setColspan(1);
            cell15.setHorizontalAlignment(1);
            cell15.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell15);
            PdfPCell cell16 = new PdfPCell();
            cell16.setColspan(2);
            cell16.setHorizontalAlignment(1);
            cell16.setPhrase(new Paragraph("订单编号", f10));
            table.addCell(cell16);
            // Spans columns 4–7 under "产品名称" and rows 3–5. It combines Desc_ and Spec_ as
            // "Desc_,Spec_", so "Cup" and "500ml" print as "Cup,500ml".
            PdfPCell cell17 = new PdfPCell();
            cell17.setColspan(4);
            cell17.setRowspan(3);
            cell17.setHorizontalAlignment(1);
            cell17.setPhrase(new Paragraph(new Paragraph(String.format("%s,%s", head.getString("Desc_"), head.getString("Spec_")), f10)));
            table.addCell(cell17);
            // Column 8, under "材料用量", spanning rows 3–5. BaseNum is printed through
            // Utils.formatFloat with the "#.####" pattern.
            PdfPCell cell18 = new PdfPCell();
            cell18.setColspan(1);
            // 行合并
            cell18.setRowspan(3);
            cell18.setHorizontalAlignment(1);
            cell18.setPhrase(new Paragraph(Utils.formatFloat("#.####", head.getDouble("BaseNum")), f10));
            table.addCell(cell18);
            // Column 9, under "订单数量", spanning rows 3–5, shows PrintUser_ from the head row.
            PdfPCell cell19 = new PdfPCell();
            cell19.setColspan(1);
            // 行合并
            cell19.setRowspan(3);
            cell19.setHorizontalAlignment(1);
            cell19.setPhrase(new Paragraph(head.getString("PrintUser_"), f10));
            table.addCell(cell19);
            // Row 3 continues in columns 10–14, which leaves this row at 1+1+2+4+1+1+3+1+1 = 15.
            PdfPCell cell20 = new PdfPCell();
            cell20.setColspan(3);
            cell20.setHorizontalAlignment(0);
            cell20.setPhrase(new Paragraph(head.getString("Desc"), f10));
            table.addCell(cell20);
            PdfPCell cell21 = new PdfPCell();
            cell21.setColspan(1);
            cell21.setHorizontalAlignment(1);
            cell21.setPhrase(new Paragraph(head.getString("PlanNum"), f10));
            table.addCell(cell21);
            PdfPCell cell22 = new PdfPCell();
            cell22.setColspan(1);
            cell22.setHorizontalAlignment(1);
            cell22.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell22);

            // Row 4: columns 0 and 4–9 are still held by rowspans from row 3. Only columns 1, 2–3,
            // 10–12, 13 and 14 remain, eight in all, and the five cells below fill them.
            PdfPCell cell23 = new PdfPCell();
            cell23.setColspan(1);
            cell23.setHorizontalAlignment(0);
            cell23.setPhrase(new Paragraph("产能(个)", f10));
            table.addCell(cell23);
            // Sits under the "订单编号" label in columns 2–3. Its rowspan of 2 also takes those
            // columns in row 5.
            PdfPCell cell24 = new PdfPCell();
            cell24.setColspan(2);
            cell24.setRowspan(2);
            cell24.setHorizontalAlignment(1);
            // 打印单据号
            cell24.setPhrase(new Paragraph(head.getString("OrdNo_"), f10));
            table.addCell(cell24);
            // Uses an empty string where the other blank cells use a single space.
            PdfPCell cell25 = new PdfPCell();
            cell25.setColspan(3);
            cell25.setHorizontalAlignment(0);
            cell25.setPhrase(new Paragraph("", f10));
            table.addCell(cell25);
            PdfPCell cell26 = new PdfPCell();
            cell26.setColspan(1);
            cell26.setHorizontalAlignment(0);
            cell26.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell26);
            PdfPCell cell27 = new PdfPCell();
            cell27.setColspan(1);
            cell27.setHorizontalAlignment(1);
            cell27.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell27);
            // Row 5: columns 0, 2–3 and 4–9 are held by rowspans, so this cell in column 1 and the
            // next three (3+1+1) make up the remaining six columns.
            PdfPCell cell28 = new PdfPCell();
            cell28.setColspan(1);
            cell28.setHorizontalAlignment(1);
            cell28.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell28);
            PdfPCell cell29 = new PdfPCell();


            cell29.setColspan(3);
            cell29.setHorizontalAlignment(0);
            // BACorpName_ prints in columns 10–12, under the "原料名称" block, on the last row of the
            // merged section.
            cell29.setPhrase(new Paragraph(head.getString("BACorpName_"), f10));
            table.addCell(cell29);
            PdfPCell cell30 = new PdfPCell();
            cell30.setColspan(1);
            cell30.setHorizontalAlignment(0);
            cell30.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell30);
            PdfPCell cell31 = new PdfPCell();
            cell31.setColspan(1);
            cell31.setHorizontalAlignment(1);
            cell31.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell31);
            // Row 6: the "领料" label in column 0 and fourteen blank cells give a full 15-column
            // write-in row.
            PdfPCell cell32 = new PdfPCell();
            cell32.setColspan(1);

            cell32.setHorizontalAlignment(1);
            cell32.setPhrase(new Paragraph("领料", f11));
            table.addCell(cell32);
            PdfPCell cell32_1 = new PdfPCell();
            cell32_1.setColspan(1);
            cell32_1.setHorizontalAlignment(1);
            cell32_1.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_1);
            PdfPCell cell32_2 = new PdfPCell();
            cell32_2.setColspan(1);
            cell32_2.setHorizontalAlignment(1);
            cell32_2.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_2);
            PdfPCell cell32_3 = new PdfPCell();
            cell32_3.setColspan(1);
            cell32_3.setHorizontalAlignment(1);
            cell32_3.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_3);
            PdfPCell cell32_4 = new PdfPCell();
            cell32_4.setColspan(1);
            cell32_4.setHorizontalAlignment(1);
            cell32_4.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_4);
            PdfPCell cell32_5 = new PdfPCell();
            cell32_5.setColspan(1);
            cell32_5.setHorizontalAlignment(1);
            cell32_5.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_5);
            PdfPCell cell32_6 = new PdfPCell();
            cell32_6.setColspan(1);
            cell32_6.setHorizontalAlignment(1);
            cell32_6.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_6);
            PdfPCell cell32_7 = new PdfPCell();
            cell32_7.setColspan(1);
            cell32_7.setHorizontalAlignment(1);
            cell32_7.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_7);
            PdfPCell cell32_8 = new PdfPCell();
            cell32_8.setColspan(1);
            cell32_8.setHorizontalAlignment(1);
            cell32_8.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_8);
            PdfPCell cell32_9 = new PdfPCell();
            cell32_9.setColspan(1);
            cell32_9.setHorizontalAlignment(1);
            cell32_9.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_9);
            PdfPCell cell32_10 = new PdfPCell();
            cell32_10.setColspan(1);
            cell32_10.setHorizontalAlignment(1);
            cell32_10.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_10);
            PdfPCell cell32_11 = new PdfPCell();
            cell32_11.setColspan(1);
            cell32_11.setHorizontalAlignment(1);
            cell32_11.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_11);
            PdfPCell cell32_12 = new PdfPCell();
            cell32_12.setColspan(1);
            cell32_12.setHorizontalAlignment(1);
            cell32_12.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_12);
            PdfPCell cell32_13 = new PdfPCell();
            cell32_13.setColspan(1);
            cell32_13.setHorizontalAlignment(1);
            cell32_13.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_13);
            PdfPCell cell32_14 = new PdfPCell();
            cell32_14.setColspan(1);
            cell32_14.setHorizontalAlignment(1);
            cell32_14.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_14);

            // Row 7: the "补料" label and fourteen blank cells, laid out the same way as row 6.
            PdfPCell cell33 = new PdfPCell();
            cell33.setColspan(1);
            cell33.setHorizontalAlignment(1);
            cell33.setPhrase(new Paragraph("补料", f11));
            table.addCell(cell33);
            PdfPCell cell33_1 = new PdfPCell();
            cell33_1.setColspan(1);
            cell33_1.setHorizontalAlignment(1);
            cell33_1.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_1);
            PdfPCell cell33_2 = new PdfPCell();
            cell33_2.setColspan(1);
            cell33_2.setHorizontalAlignment(1);
            cell33_2.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_2);
            PdfPCell cell33_3 = new PdfPCell();
            cell33_3.setColspan(1);
            cell33_3.setHorizontalAlignment(1);
            cell33_3.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_3);
            PdfPCell cell33_4 = new PdfPCell();
            cell33_4.setColspan(1);
            cell33_4.setHorizontalAlignment(1);
            cell33_4.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_4);
            PdfPCell cell33_5 = new PdfPCell();
            cell33_5.setColspan(1);
            cell33_5.setHorizontalAlignment(1);
            cell33_5.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_5);
            PdfPCell cell33_6 = new PdfPCell();
            cell33_6.setColspan(1);
            cell33_6.setHorizontalAlignment(1);
            cell33_6.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_6);
            PdfPCell cell33_7 = new PdfPCell();
            cell33_7.setColspan(1);
            cell33_7.setHorizontalAlignment(1);
            cell33_7.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_7);
            PdfPCell cell33_8 = new PdfPCell();
            cell33_8.setColspan(1);
            cell33_8.setHorizontalAlignment(1);
            cell33_8.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_8);
            PdfPCell cell33_9 = new PdfPCell();
            cell33_9.setColspan(1);
            cell33_9.setHorizontalAlignment(1);
            cell33_9.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_9);
            PdfPCell cell33_10 = new PdfPCell();
            cell33_10.setColspan(1);
            cell33_10.setHorizontalAlignment(1);
            cell33_10.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_10);
            PdfPCell cell33_11 = new PdfPCell();
            cell33_11.setColspan(1);
            cell33_11.setHorizontalAlignment(1);
            cell33_11.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_11);
            PdfPCell cell33_12 = new PdfPCell();
            cell33_12.setColspan(1);
            cell33_12.setHorizontalAlignment(1);
            cell33_12.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_12);
            PdfPCell cell33_13 = new PdfPCell();
            cell33_13.setColspan(1);
            cell33_13.setHorizontalAlignment(1);
            cell33_13.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_13);
            PdfPCell cell33_14 = new PdfPCell();
            cell33_14.setColspan(1);
            cell33_14.setHorizontalAlignment(1);
            cell33_14.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_14);
            // The table holds eight rows, indices 0–7, all inside the 0–9 range passed here. It is
            // placed at the left margin with its top 10 points below the page's top edge.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), (document.getPageSize().getHeight() - 10), writer.getDirectContent());// 写入页面
        } catch (Exception de) {
            // ExceptionConverter is unchecked, so a failed header stops the PDF output instead of
            // being silently skipped.
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Returns the stored list itself, so changes made through it affect what outputBody prints.
     */
    public List<DataSet> getList() {
        return list;
    }

    /**
     * Stores the given reference, replacing the default empty list. It must be called before
     * output, with a non-null list.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
