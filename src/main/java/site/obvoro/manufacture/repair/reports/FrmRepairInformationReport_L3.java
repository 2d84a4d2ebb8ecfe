/*
 * Builds a PDF repair settlement sheet from a DataSet through the shared print template. The
 * constructor fixes the file name, page size and margins. initColumns registers the twelve body
 * columns, and outputBody turns each dataset row into one line of a PDF table. outputReportFoot
 * builds a block of notes and signature slots. onEndPage draws a fixed header block at an absolute
 * position from the dataset's head row. All methods read the same template object, so its columns
 * and dataset must be in place before outputBody or onEndPage runs.
 */
package site.obvoro.manufacture.repair.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.plugins.CorpConfig;

/**
 * L3(横向)
 */
@LastModified(main = "王明", name = "王明", date = "2024-02-27")
public class FrmRepairInformationReport_L3 extends AbstractTranReport {
    /**
     * Full sheet width from which onEndPage subtracts both margins to size the header table, e.g.
     * 683 - 12 - 12 = 659.
     */
    public static final int L3_WIDTH = 683;
    public static final int L3_HEIGHT = 397;

    /**
     * Passes the HTTP response to the base report, then adjusts the template that every other
     * method reads back.
     */
    public FrmRepairInformationReport_L3(HttpServletResponse response) {
        super(response);
        // 设置文件名、页面大小及边距
        getTemplate().setFileName("计时单交接结算表");
        // The arithmetic gives a page width of 241 and a height of 140; the top margin works out
        // to 641 - 432 = 209.
        getTemplate().setPageWidth(215 + 26);
        getTemplate().setPageHeight(210 - 42 - 28);
        getTemplate().setMarginTop(641 - 432);
        getTemplate().setMarginLeft(12);
        getTemplate().setMarginRight(12);
    }

    // 定义报表输出列
    @Override
    public void initColumns(PrintTemplate template) {
        // Insertion order sets both the left-to-right order and the header order; the third
        // argument is a relative weight, not an absolute width. The twelve weights sum to 73, so
        // this first column gets 6 / 73, about 8.2% of the table.
        template.addColumn(new StringColumn("work_name_", "工序", 6));
        template.addColumn(new StringColumn("part_name_", "产品名称", 7));
        template.addColumn(new StringColumn("num_", "数量", 4));
        template.addColumn(new StringColumn("ori_up_", "单价", 4));
        template.addColumn(new StringColumn("amount_", "金额", 4));
        template.addColumn(new StringColumn("material_cost_", "材料费", 5));
        template.addColumn(new StringColumn("freight_cost_", "运费", 5));
        template.addColumn(new StringColumn("amount_", "合计", 4));
        template.addColumn(new StringColumn("operator_name_", "操作员", 5));
        // Both the field code and the caption are the same text, so each row's value is looked up
        // under that literal key.
        template.addColumn(new StringColumn("本工序负责人签字", "本工序负责人签字", 12));
        template.addColumn(new StringColumn("assignee_name_", "责任人", 5));
        template.addColumn(new StringColumn("remark_", "备注", 12));
    }

    // 子类重载此函数，用于输出具体数据
    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // Columns come from the template filled by initColumns, so that method must have run
        // before this one, or the table has no columns.
        List<Column> columns = getTemplate().getColumns();
        Font fontSong12 = new Font(getChineseFont(), 11, Font.NORMAL);
        Font fontSong11Red = new Font(getChineseFont(), 11, Font.NORMAL, BaseColor.RED);

        // The table has one PDF column per template column. The header row setting means the first
        // row added (the captions below) is repeated on every page the table spans.
        PdfPTable tableBody = new PdfPTable(columns.size());
        tableBody.setWidthPercentage(100);
        tableBody.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        // 设置表头自动重复
        tableBody.setHeaderRows(1);

        // 设置表头样式
        PdfPCell cell = new PdfPCell();
        // A single cell object serves as the style for every header cell; each loop pass only
        // swaps its phrase before adding it.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setMinimumHeight(getBodyCellMinimumHeight());
        // Borders stay on unless the base report says not to show them.
        if (!isShowBorder()) {
            cell.setBorder(PdfPCell.NO_BORDER);
        }

        // 输出标头
        for (Column column : columns) {
            // Headers show the caption (column name), not the field code.
            Paragraph item = new Paragraph(column.getName(), fontSong12);
            cell.setPhrase(item);
            cell.setUseAscender(true);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            tableBody.addCell(cell);
        }

        // 设置列宽度
        int totalWidth = 0;
        // Weights are converted to percentages so the table fills its 100% width. For example,
        // with a total of 73, the 12-weight remark column gets 12 × 100 / 73 ≈ 16.4.
        for (Column column : columns) {
            totalWidth += column.getWidth();
        }
        // Guards the division: with no columns or all-zero weights, no widths are set and iText's
        // default widths apply.
        if (totalWidth > 0) {
            float rate = 100F / totalWidth;
            float[] widths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                widths[i] = columns.get(i).getWidth() * rate;
            }
            tableBody.setWidths(widths);
        }

        // 设置数据行最小高度
        PdfPCell dataCell = this.createDataCell();
        // Data cells come from the base report's factory, get a taller minimum height than the
        // header, and are reused for every value.
        dataCell.setMinimumHeight(40);

        // 输出数据
        dataSet.first();
        // Visits the rows one at a time after rewinding with first(), binding each row to every
        // column in turn.
        while (dataSet.fetch()) {
            DataRow dataRow = dataSet.current();
            for (Column column : columns) {
                // The column must be bound to the row before getValue, otherwise it would read the
                // previously bound record.
                column.setRecord(dataRow);
                // Plain text is the value's toString. NumberColumn values are reformatted with
                // "#.####", so 2.50000 becomes "2.5" and 3.0 becomes "3". All columns from
                // initColumns are StringColumn, so this branch and the two blanking checks act
                // only on number columns added elsewhere.
                String text = column.getValue().toString();
                if (column instanceof NumberColumn) {
                    text = Utils.formatFloat("#.####", (Double) column.getValue());
                }
                // A row carrying a ShowNull value blanks all of its numeric cells, whatever their
                // amount.
                if (dataRow.hasValue("ShowNull")) {
                    if (column instanceof NumberColumn)
                        text = "";
                }
                // ZeroShowNull blanks a numeric cell only when its formatted text is exactly "0".
                // Since 0.0 formats to "0", it is blanked too, while 0.5 stays.
                if (dataRow.hasValue("ZeroShowNull")) {
                    if ("0".equals(text))
                        if (column instanceof NumberColumn)
                            text = "";
                }

                // The red-remark setting is checked per row against that row's CorpNo_. When it is
                // on, only the column whose code is exactly "Remark_" is printed in red.
                if (CorpConfig.pdfRemarkShowRed(dataRow.getString("CorpNo_"))) {
                    if ("Remark_".equals(column.getCode())) {
                        dataCell.setPhrase(new Paragraph(text, fontSong11Red));
                    } else {
                        dataCell.setPhrase(new Paragraph(text, fontSong12));
                    }
                } else {
                    dataCell.setPhrase(new Paragraph(text, fontSong12));
                }

                // Columns with no alignment default to center.
                String align = column.getAlign() == null ? "center" : column.getAlign();
                // This is a substring test on the joined list, so any code that appears inside
                // that string is forced to the left.
                if ("PartCode_;Desc_Spec_;Desc_;Spec_".contains(column.getCode())) {
                    align = "left";
                }
                // Any alignment other than left or right, including unexpected strings, falls
                // through to center.
                switch (align) {
                    case "left" -> dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    case "right" -> dataCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    default -> dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                }
                tableBody.addCell(dataCell);
            }
        }
        // 增加一行用于显示合计
        outputTableSum(tableBody);
        // 将表格输出到pdf中
        document.add(tableBody);
    }

    /**
     * Called after all data rows and before the table is added to the document, so a subclass can
     * override it to append a totals row; here it adds nothing.
     */
    public void outputTableSum(PdfPTable tableBody) {

    }

    // 报表的封底数据
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Returns a three-column table that ends the report. Every note row spans all three
        // columns, and only the final signature row splits into three cells.
        Font f = new Font(getChineseFont(), 11, Font.NORMAL);
        PdfPTable table = null;
        // 设置列数
        int colAmount = 3;
        // The table is kept together so the notes and signature slots do not split across a page
        // break.
        table = new PdfPTable(colAmount);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        // 设置表格不分页
        table.setKeepTogether(true);
        // The first note cell keeps its top and left borders. The following note cells keep only
        // the left border, so the note rows read as one open block.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.disableBorderSide(PdfPCell.BOTTOM);
        cell.disableBorderSide(PdfPCell.RIGHT);
        cell.setPaddingTop(3);
        cell.setPhrase(new Paragraph("注：", f));
        cell.setColspan(3);
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.disableBorderSide(PdfPCell.TOP);
        cell.disableBorderSide(PdfPCell.BOTTOM);
        cell.disableBorderSide(PdfPCell.RIGHT);
        cell.setPaddingTop(0);
        // The first note runs over two rows; its text continues in the next cell.
        cell.setPhrase(new Paragraph("1.此表作为返修产品流程及员工工资核算依据，务必随货同行，上下工序必须认真交接签收，不能遗失和损坏，否则", f));
        cell.setColspan(3);
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.disableBorderSide(PdfPCell.TOP);
        cell.disableBorderSide(PdfPCell.BOTTOM);
        cell.disableBorderSide(PdfPCell.RIGHT);
        cell.setPaddingTop(0);
        cell.setPhrase(new Paragraph("按每张20元处罚。", f));
        cell.setColspan(3);
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.disableBorderSide(PdfPCell.TOP);
        cell.disableBorderSide(PdfPCell.BOTTOM);
        cell.disableBorderSide(PdfPCell.RIGHT);
        cell.setPaddingTop(0);
        cell.setPhrase(new Paragraph("2.批准为许可下单加工运作，审核签写为最终确认结算，若审核无签字确认，视为无效不予结算。", f));
        cell.setColspan(3);
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.disableBorderSide(PdfPCell.TOP);
        cell.disableBorderSide(PdfPCell.BOTTOM);
        cell.disableBorderSide(PdfPCell.RIGHT);
        cell.setPaddingTop(0);
        cell.setPhrase(new Paragraph("3.各工序运作中务必确保单据整洁，杜绝损坏，单据必须装入塑料袋中运作。", f));
        cell.setColspan(3);
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.disableBorderSide(PdfPCell.TOP);
        cell.disableBorderSide(PdfPCell.BOTTOM);
        cell.disableBorderSide(PdfPCell.RIGHT);
        cell.setPaddingTop(0);
        // A blank spacer row separates the notes from the signature line.
        cell.setPhrase(new Paragraph("   ", f));
        cell.setColspan(3);
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        // Signature cells have no borders. One cell object is reused for all three, changing only
        // the phrase between adds.
        cell.disableBorderSide(PdfPCell.BOX);
        cell.setPaddingTop(5);
        // The preparer's name comes from the dataset head, not from a body row; the review and
        // approval slots are left blank for handwriting.
        cell.setPhrase(new Paragraph(String.format("制单：%s", ds.head().getString("create_name_")), f));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("审核：", f));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("审批：", f));
        table.addCell(cell);
        return table;
    }

    /**
     * Draws the title and the repair summary from the template's head row onto the writer's direct
     * content. Because it is positioned absolutely, it does not move the document's flowing
     * content.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 1.设置字体样式
            Font fontSong10 = new Font(getChineseFont(), 11, Font.NORMAL);
            // The title font is larger; the other labels use the 11-point font, while values use
            // the base report's getFont10.
            Font fontSong18 = new Font(getChineseFont(), 16, Font.NORMAL);
            // 2.获取封面表头字段
            DataRow ds = getTemplate().dataSet().head();

            // 3.设置封面表头样式
            // 3.1.设置表头大小
            int colAmount = 8;
            // Every row below adds cells whose colspans total 8. For example, the No row uses 1 +
            // 2 + 5, and the value row uses 2 + 1 + 1 + 1 + 1 + 1 + 1.
            PdfPTable table = new PdfPTable(colAmount);
            table.getDefaultCell().setMinimumHeight(8F);
            // The total width must be set explicitly because the table is written with
            // writeSelectedRows rather than added to the document. Here it is 683 - 12 - 12 = 659.
            table.setTotalWidth(L3_WIDTH - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The weights sum to 143, so the first column is about 659 × 11 / 143 ≈ 50.7 wide.
            table.setWidths(new int[]{11, 10, 20, 28, 10, 27, 12, 25});
            // 3.2.输出标题
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell.setColspan(8);
            cell.setMinimumHeight(40);
            cell.setPhrase(new Paragraph("计时单交接结算表", fontSong18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(4);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.disableBorderSide(PdfPCell.RIGHT);
            cell.setColspan(1);
            cell.setMinimumHeight(25);
            // The label cell drops its right border, and the next cell drops its left border, so
            // the label and the repair number look like one field.
            cell.setPhrase(new Paragraph("No：", fontSong10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(4);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.disableBorderSide(PdfPCell.LEFT);
            cell.disableBorderSide(PdfPCell.RIGHT);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(ds.getString("re_no_"), fontSong10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(4);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.disableBorderSide(PdfPCell.LEFT);
            cell.setColspan(5);
            // The head row's tb_date_ is printed as year/month/day, e.g. 2024/02/27.
            String dateStr = ds.getFastDate("tb_date_").format("yyyy/MM/dd");
            cell.setPhrase(new Paragraph(String.format("返修日期：%s", dateStr), fontSong10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(2);
            cell.setMinimumHeight(20);
            cell.setPhrase(new Paragraph("返修单号", fontSong10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph("下单批号", fontSong10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph("产品名称", fontSong10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph("数量", fontSong10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph("规格", fontSong10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph("颜色", fontSong10));
            table.addCell(cell);

            // No colspan is set, so this label takes the single last column, above the amount
            // value.
            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setPhrase(new Paragraph("返工费用合计", fontSong10));
            table.addCell(cell);

            // Each value cell spans two grid rows. With this 35 minimum height, that makes the
            // value band taller than the label row above it.
            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setMinimumHeight(35);
            // The repair number appears twice: once in the No line and once here in the summary
            // grid.
            cell.setPhrase(new Paragraph(ds.getString("re_no_"), getFont10()));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(ds.getString("lot_no_"), getFont10()));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(ds.getString("desc_"), getFont10()));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(ds.getString("num_"), getFont10()));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(ds.getString("spec_"), getFont10()));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(ds.getString("color_"), getFont10()));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(ds.getString("amount_"), getFont10()));
            table.addCell(cell);

            // The reason label spans two columns, and the head row's remark fills the remaining
            // six.
            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(2);
            cell.setMinimumHeight(44);
            cell.setPhrase(new Paragraph("计时原因", fontSong10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(6);
            cell.setPhrase(new Paragraph(ds.getString("remark_"), getFont10()));
            table.addCell(cell);

            // A full-width caption closes the header block above the body table.
            cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
            cell.setColspan(8);
            cell.setMinimumHeight(25);
            cell.setPhrase(new Paragraph("工序责任分担", fontSong10));
            table.addCell(cell);

            // 设置表头位置
            table.writeSelectedRows(0, 11, getTemplate().getMarginLeft(), 377, writer.getDirectContent());
        } catch (Exception de) {
            // Any failure while building the header is rethrown unchecked as ExceptionConverter,
            // since this method declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
