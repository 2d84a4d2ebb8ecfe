/*
 * Renders a contract-processing agreement as a PDF print report built on the AbstractTranReport
 * template. initColumns lays out a nine-column item table. outputTableSum sums OriAmount_ over the
 * template's data set, adds a total row under the amount column and keeps the sum in
 * totalOriAmount. outputReportFoot then builds a 24-column closing block: deduction lines, the
 * total in Chinese capitals and figures, fixed contract terms and signature rows. onEndPage draws
 * a heading with the title, both parties from the data set head and the current date as each page
 * ends. The footer reads totalOriAmount, so the sum must be taken before the footer is built.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.custom.MoneyConvertToChinese;

public class TranWPReport_222019 extends AbstractTranReport {
    /**
     * Holds the sum of OriAmount_ from outputTableSum and feeds both totals printed by
     * outputReportFoot; it stays 0 until outputTableSum has run.
     */
    private double totalOriAmount;

    /**
     * Only the response is passed to the superclass; the margins and the file name are then set on
     * the template it provides.
     */
    public TranWPReport_222019(HttpServletResponse response, String corpNo) {
        super(response);
        getTemplate().setMarginTop(51f);
        getTemplate().setMarginTop(100f);
        getTemplate().setMarginLeft(10f);
        getTemplate().setMarginRight(15f);
        getTemplate().setFileName("代工合同");
    }

    /**
     * The nine columns stay in this order because outputTableSum uses spans of 9, 6, 1 and 2 that
     * match it. Adding, removing or reordering a column means changing those spans too.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("OrdNo_", "订单号", 6));
        template.addColumn(new StringColumn("ManageNo_", "PO#", 6));
        template.addColumn(new StringColumn("Desc_", "品名", 10));
        template.addColumn(new StringColumn("Spec_", "规格", 6));
        template.addColumn(new NumberColumn("Num_", "代工数量(PCS)", 4));
        // Unit price is a StringColumn, while quantity and amount are NumberColumns; the \r\n puts
        // (RMB) on a second heading line.
        template.addColumn(new StringColumn("OriUP_", "单价\r\n(RMB)", 4));
        template.addColumn(new NumberColumn("OriAmount_", "总金额", 4));
        template.addColumn(new DateColumn("TBDate_", "交货时间", 7));
        template.addColumn(new StringColumn("Remark_", "备注", 10));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Appends the total row after the item rows as three blank full-width rows followed by one
        // row that carries the sum under the amount column.
        PdfPCell cell = null;

        // SumRecord runs over the same data set the template prints, so the total covers the rows
        // shown in the table.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        // The sum is kept in a field because outputReportFoot is a separate call and reads it from
        // there.
        totalOriAmount = sum.getDouble("OriAmount_");
        /**
         * 先补3行全宽空白行，再输出总金额合计行
         */
        cell = createDataCell(); // 设置一格，跨9列
        // Each of these three cells spans all nine columns, so each one forms a blank row on its
        // own.
        cell.setColspan(9);
        tableBody.addCell(cell);
        cell = createDataCell();
        cell.setColspan(9);
        tableBody.addCell(cell);
        cell = createDataCell();
        cell.setColspan(9);
        tableBody.addCell(cell);
        cell = createDataCell();
        // Only the left edge is set on this cell and only the right edge on the row's last cell,
        // giving the total row the table's outer sides.
        cell.setBorder(Rectangle.LEFT);
        cell.setPhrase(new Paragraph(" ", getFont10()));
        // Six columns cover OrdNo_ through OriUP_, so the next one-column cell falls under
        // OriAmount_, the seventh column. The last span of 2 covers TBDate_ and Remark_, and 6 + 1
        // + 2 = 9 completes the row.
        cell.setColspan(6);
        tableBody.addCell(cell);
        cell = createDataCell();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setBorder(Rectangle.UNDEFINED);
        // The on-table total is formatted with "#.##", so it shows at most two decimals; the
        // footer formats its numeric figure the same way, so the two figures match.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", totalOriAmount), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell = createDataCell();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setBorder(Rectangle.RIGHT);
        cell.setPhrase(new Paragraph(""));
        cell.setColspan(2);
        tableBody.addCell(cell);

    }

    /**
     * 输出合同条款及签字栏
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Builds the closing block as one 24-column table and asks iText to keep it on one page
        // where possible. Every row is filled by spans that add up to 24. The party names come
        // from the head of the passed data set, and the amount comes from totalOriAmount.
        PdfPCell cell = null;
        // Style 0 is Font.NORMAL, and every text cell in this table uses this 10-point font.
        Font f10 = new Font(getChineseFont(), 10, 0);
        DataRow head = dataSet.head();
        // Moves the data set to its first record; below this, only the head row is read.
        dataSet.first();

        PdfPTable table = new PdfPTable(24);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        table.setKeepTogether(true);

        // 第1行 ：扣款明细 ：
        cell = new PdfPCell();
        cell.setBorder(Rectangle.LEFT);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(8);
        // This label spans 8 columns and 5 rows, and each numbered line after it takes 4 + 12
        // columns. That makes 8 + 4 + 12 = 24, which fills each of those five rows.
        cell.setRowspan(5);
        cell.setPhrase(new Paragraph("扣款明细：需扣款(   ):", f10));
        table.addCell(cell);
        // --------------------------- 第1栏 START
        // -----------------------------------
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(4);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("1.车线", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        // This right border on each line's last cell, together with the left border on the
        // spanning label, outlines the sides of the deduction box.
        cell.setBorder(Rectangle.RIGHT);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(12);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("_______", f10));
        table.addCell(cell);
        // --------------------------- 第1栏 END
        // -----------------------------------
        // --------------------------- 第2栏 START
        // -----------------------------------
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(4);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("2.贴合", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.RIGHT);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(12);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("_______", f10));
        table.addCell(cell);
        // --------------------------- 第2栏 END
        // -----------------------------------
        // --------------------------- 第3栏 START
        // -----------------------------------
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(4);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("3.涂边", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.RIGHT);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(12);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("_______", f10));
        table.addCell(cell);
        // --------------------------- 第3栏 END
        // -----------------------------------
        // --------------------------- 第4栏 START
        // -----------------------------------
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(4);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("4.胶水", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.RIGHT);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(12);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("_______", f10));
        table.addCell(cell);
        // --------------------------- 第4栏 END
        // -----------------------------------
        // --------------------------- 第5栏 START
        // -----------------------------------
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(4);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("5.五金", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.RIGHT);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(12);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("_______", f10));
        table.addCell(cell);
        // --------------------------- 第5栏 END
        // -----------------------------------
        // --------------------------- span START
        // ----------------------------------

        cell = new PdfPCell();
        // This empty row spans all 24 columns with bottom, left and right edges, which closes the
        // deduction box beneath its five lines.
        cell.setBorder(Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(24);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph(" ", f10));
        table.addCell(cell);

        // --------------------------- span END
        // ----------------------------------

        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(4);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("总金额合计(大写)：", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(20);
        cell.setRowspan(1);
        cell.setPaddingBottom(5);
        // Both the text from MoneyConvertToChinese and the ¥ figure come from totalOriAmount. If
        // outputTableSum has not run first, both show 0.
        cell.setPhrase(new Paragraph(MoneyConvertToChinese.convert(totalOriAmount) + "  ¥" + Utils.formatFloat("#.##", totalOriAmount), f10));
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(4);
        // Rowspan 2 lets this label sit beside the two 20-column lines that follow, each
        // completing a 4 + 20 row.
        cell.setRowspan(2);
        cell.setPhrase(new Paragraph("(二)原物料事项：", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(20);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("1.原物料由甲方负责提供，现需扣款;", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(20);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("2.乙方负责胶水，封箱胶.", f10));
        table.addCell(cell);
        
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(4);
        // Rowspan 4 matches the four numbered notes after it. If the number of notes changes
        // without this span, the later labels and lines fall into the wrong slots.
        cell.setRowspan(4);
        cell.setPhrase(new Paragraph("(三)注意事项：", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(20);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("1.乙方生产大货前，必须试做产前样2PCS供甲方确认OK后，方可生产大货;", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(20);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("2.线头请修剪干净;", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(20);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("3.请注意品质，样包每款每色3PCS;", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(20);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("4.交货时间即为“实际出货期”为最后交货期限，贵厂需在交期之内按要求完成大货，如若有货期延误(或品质因素)而照成的经济损失，将由加工单位承担."
                , f10));
        table.addCell(cell);
        
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(4);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("(四)收货地点：", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(20);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("某某市某某镇某某村产业大道八号.", f10));
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(4);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("(五)请款方式：", f10));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(20);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("货出30天付款.", f10));
        table.addCell(cell);
        
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        // Full-width statements take all 24 columns and have no label column.
        cell.setColspan(24);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("(六)本合同一式两份，双方各执一份.", f10));
        table.addCell(cell);
        
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(24);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("注：此合同需加盖双方公章方可生效.", f10));
        table.addCell(cell);
        
        //签字栏-----------------------------------------------------------------------------

        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(24);
        cell.setRowspan(1);
        // This blank full-width row separates the terms from the signature lines.
        cell.setPhrase(new Paragraph(" ", f10));
        table.addCell(cell);
        
        
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(12);
        cell.setRowspan(1);
        // CorpName_ and DeptName_ are the same head fields that the page heading shows for the two
        // parties; each name takes half of the 24 columns.
        cell.setPhrase(new Paragraph("委托方(甲):" + head.getString("CorpName_"), f10));
        table.addCell(cell);
        
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(12);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("代工方(乙):" + head.getString("DeptName_"), f10));
        table.addCell(cell);
        
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(24);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph(" ", f10));
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(12);
        cell.setRowspan(1);
        // The review and representative lines each take half the width, lined up under the two
        // party names.
        cell.setPhrase(new Paragraph("审核:", f10));
        table.addCell(cell);
        
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setColspan(12);
        cell.setRowspan(1);
        cell.setPhrase(new Paragraph("代表:", f10));
        table.addCell(cell);
        
        return table;
    }

    /**
     * 每次换页都会调用这方法。
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs as the iText page-end event, so it draws the heading at an absolute position on
        // every page instead of adding it to the document flow. It reads the head of the
        // template's data set.
        PdfPCell cell = null;
        try {
            Font f10 = new Font(getChineseFont(), 10, 0);
            // The title and the rule under it use this 16-point font.
            Font f18 = new Font(getChineseFont(), 16, 0);

            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);

            /**
             * 固定表头宽度为页面可用宽度，并设置各列宽度比例
             */
            table.setKeepTogether(true);
            table.getDefaultCell().setMinimumHeight(10);
            // The width is the page width minus the left and right margins set in the constructor,
            // so the heading lines up with the body. For a page 595 points wide this gives 595 -
            // 10 - 15 = 570. writeSelectedRows needs this total width to lay out the table.
            float totalWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            // The ratios total 19 + 15 + 13 + 2 = 49 parts. The two-column cells pair columns 1–2
            // (34 parts) and 3–4 (15 parts), so left-hand text gets about 69% of the width.
            table.setWidths(new int[]{19, 15, 13, 2});

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER); //水平居中
            cell.setColspan(4);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph("代工合同", f18));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER); //水平居中
            cell.setColspan(4);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph("——————————", f18));
            table.addCell(cell);
            // 第一行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.LEFT);
            cell.setColspan(2);
            // Both two-column cells span 2 rows, which fills two rows completely, so the blank
            // cell after them starts a new row.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph("委托方(甲):      " + head.getString("CorpName_"), f10));
            table.addCell(cell);
            // 第二格
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.LEFT);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph("代工方(乙):     " + head.getString("DeptName_"), f10));
            table.addCell(cell);
            // 第3 单元格
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.LEFT);
            cell.setColspan(4);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell);
            // 第 4
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.LEFT);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph("(一)双方代工产品认定各项条件:", f10));
            table.addCell(cell);
            // 第 5
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.LEFT);
            cell.setColspan(2);
            cell.setRowspan(2);
            // This is the current date at the moment each page ends, not a value from the data
            // set.
            cell.setPhrase(new Paragraph("签定:     " + new Datetime().getDate(), f10));
            table.addCell(cell);
            // 写入页面，参数 左边,高度
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // The page-event method cannot throw checked exceptions, so any failure, such as a
            // DocumentException from setWidths, is rethrown wrapped in iText's unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(de);

        }
    }

}
