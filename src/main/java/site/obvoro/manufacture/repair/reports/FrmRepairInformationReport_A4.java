/*
 * Builds an A4 PDF handover and settlement sheet for timed repair work, as a subclass of
 * AbstractTranReport. The constructor sets the file name and margins, and initColumns declares the
 * detail columns. outputBody then turns each dataset row into one PDF table row under a repeated
 * title row. outputReportFoot adds a bordered notes block and three signature cells. onEndPage
 * draws a fixed header table on every page from the dataset head; the 225-point top margin keeps
 * the body clear of that header.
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
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.plugins.CorpConfig;

@LastModified(main = "李明", name = "李明", date = "2024-02-27")
public class FrmRepairInformationReport_A4 extends AbstractTranReport {

    /**
     * The large top margin keeps body content below the header table that onEndPage writes at an
     * absolute position near the top of each page.
     */
    public FrmRepairInformationReport_A4(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("计时单交接结算表");
        this.getTemplate().setMarginTop(225);
        this.getTemplate().setMarginLeft(12);
        this.getTemplate().setMarginRight(12);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative units rather than points, and outputBody scales them into
        // percentages of the table width. They add up to 73 in total.
        template.addColumn(new StringColumn("work_name_", "工序", 6));
        template.addColumn(new StringColumn("part_name_", "产品名称", 7));
        template.addColumn(new StringColumn("num_", "数量", 4));
        template.addColumn(new StringColumn("ori_up_", "单价", 4));
        template.addColumn(new StringColumn("amount_", "金额", 4));
        template.addColumn(new StringColumn("material_cost_", "材料费", 5));
        template.addColumn(new StringColumn("freight_cost_", "运费", 5));
        template.addColumn(new StringColumn("amount_", "合计", 4));
        template.addColumn(new StringColumn("operator_name_", "操作员", 5));
        // This code names no dataset field of its own. The wide column gives room for a
        // handwritten signature.
        template.addColumn(new StringColumn("本工序负责人签字", "本工序负责人签字", 12));
        template.addColumn(new StringColumn("assignee_name_", "责任人", 5));
        template.addColumn(new StringColumn("remark_", "备注", 12));
    }

    /**
     * Lays out the detail table. A title row comes first, then column widths, then one cell per
     * column for each dataset row, then the table-sum hook, and only then is the table added to
     * the document. Its column count and order come entirely from the template's column list.
     */
    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        List<Column> cols = this.getTemplate().getColumns();

        Font myFont = new Font(this.getChineseFont(), 11, Font.NORMAL);
        Font myFontRed = new Font(this.getChineseFont(), 11, Font.NORMAL, BaseColor.RED);

        // One table column per template column. Cells fill left to right and wrap into rows, so
        // every data row must add exactly cols.size() cells to stay aligned.
        PdfPTable tableBody = new PdfPTable(cols.size());
        tableBody.setWidthPercentage(100);
        tableBody.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The first row, holding the column titles, is marked as a header and is repeated at the
        // top of each page the table breaks onto.
        tableBody.setHeaderRows(1);

        // A single title cell is reused for every column. Each addCell call takes a copy, so
        // changing its phrase afterwards does not alter cells already added.
        PdfPCell title = new PdfPCell();
        title.setHorizontalAlignment(Element.ALIGN_CENTER);
        title.setMinimumHeight(this.getBodyCellMinimumHeight());
        if (!this.isShowBorder()) {
            title.setBorder(Rectangle.NO_BORDER);
        }

        for (Column col : cols) {
            Paragraph phraseCol = new Paragraph(col.getName(), myFont);
            title.setPhrase(phraseCol);
            title.setUseAscender(true);
            title.setVerticalAlignment(Element.ALIGN_MIDDLE);
            tableBody.addCell(title);
        }

        // Turns the relative widths into percentages. For example, the 6-unit first column gets 6
        // × 100/73 ≈ 8.2, and the whole row sums to 100.
        int width = 0;// 设置每列宽
        for (Column col : cols) {
            width += col.getWidth();
        }
        // Skips setWidths when the total is zero, which avoids a division by zero and leaves the
        // table's default equal widths.
        if (width > 0) {
            float scale = 100 / ((float) width);
            float[] widths = new float[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                Column col = cols.get(i);
                widths[i] = col.getWidth() * scale;
            }
            tableBody.setWidths(widths);
        }

        // One data cell is reused for every value. Its phrase and alignment are reset before each
        // addCell, so a setting from the previous column never leaks into the next.
        PdfPCell cell = createDataCell();
        cell.setMinimumHeight(40);
        // Moves the cursor back to the start so the fetch loop walks every row, even if the
        // dataset was read earlier.
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow currentRow = dataSet.current();
            for (Column col : cols) {
                col.setRecord(currentRow);
                // The raw value's toString is the default text. For numeric columns it is replaced
                // just below by a formatted number with at most four decimals.
                String value = col.getValue().toString();

                if (col instanceof NumberColumn) {
                    // ShowNull blanks every numeric cell of that row. ZeroShowNull blanks numeric
                    // cells only when the formatted text is exactly "0".
                    value = Utils.formatFloat("#.####", (Double) col.getValue());
                }
                // 带有特殊字段时数值列不显示
                if (currentRow.hasValue("ShowNull") && col instanceof NumberColumn) {
                    value = "";
                }
                // 带有特殊字段时数值为0则不显示
                if (currentRow.hasValue("ZeroShowNull") && "0".equals(value) && col instanceof NumberColumn) {
                    value = "";
                }

                // The red font depends on a per-corporation setting looked up from the row's
                // CorpNo_ value. The code match is case-sensitive.
                if (CorpConfig.pdfRemarkShowRed(currentRow.getString("CorpNo_")) && "Remark_".equals(col.getCode())) {// 按帐套配置备注显示为红色
                    cell.setPhrase(new Paragraph(value, myFontRed));
                } else {
                    cell.setPhrase(new Paragraph(value, myFont));
                }
                // A column with no alignment set is centred.
                String align = col.getAlign() == null ? "center" : col.getAlign();
                // 料号、品名规格类左对齐
                if ("PartCode_;Desc_Spec_;Desc_;Spec_".contains(col.getCode())) {
                    // This is a substring test on the joined text, so any column code that appears
                    // inside it is left-aligned, for example Spec_ or Desc_.
                    align = "left";
                }
                switch (align) {
                    case "left":
                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        break;
                    case "right":
                        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        break;
                    default:
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                }
                tableBody.addCell(cell);

            }
        }

        // Hook for total rows. It runs after every data row and before the table is added to the
        // document, so rows appended there land at the bottom.
        this.outputTableSum(tableBody);

        document.add(tableBody);
    }

    // 重新定义页脚
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Builds the closing block: a three-column table that setKeepTogether stops from splitting
        // across pages. Five full-width note rows and a spacer come first, then one row of three
        // signature cells. Its only dataset input is create_name_ from the head row.
        Font f11 = new Font(this.getChineseFont(), 11, Font.NORMAL);
        PdfPTable table = null;
        table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell remark1 = new PdfPCell();
        remark1.setHorizontalAlignment(Element.ALIGN_TOP);
        remark1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // Side codes follow iText's Rectangle constants: 1 top, 2 bottom, 4 left, 8 right, 15 all.
        // This first note keeps its top and left borders, which opens the boxed block.
        remark1.disableBorderSide(2);
        remark1.disableBorderSide(8);
        remark1.setPaddingTop(3);// 行与行之间高度间隙
        remark1.setPhrase(new Paragraph("注：", f11));
        remark1.setColspan(3);
        table.addCell(remark1);

        PdfPCell remark2 = new PdfPCell();
        remark2.setHorizontalAlignment(Element.ALIGN_TOP);
        remark2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // Later note rows drop top, bottom and right, so only the left border remains and the rows
        // read as one continuous block.
        remark2.disableBorderSide(1);
        remark2.disableBorderSide(2);
        remark2.disableBorderSide(8);
        remark2.setPaddingTop(0);// 行与行之间高度间隙
        // The first rule's sentence carries on into the next cell. Change both texts together.
        remark2.setPhrase(new Paragraph("1.此表作为返修产品流程及员工工资核算依据，务必随货同行，上下工序必须认真交接签收，不能遗失和损坏，否则", f11));
        remark2.setColspan(3);
        table.addCell(remark2);

        PdfPCell remark3 = new PdfPCell();
        remark3.setHorizontalAlignment(Element.ALIGN_TOP);
        remark3.setVerticalAlignment(Element.ALIGN_MIDDLE);
        remark3.disableBorderSide(1);
        remark3.disableBorderSide(2);
        remark3.disableBorderSide(8);
        remark3.setPaddingTop(0);// 行与行之间高度间隙
        remark3.setPhrase(new Paragraph("按每张20元处罚。", f11));
        remark3.setColspan(3);
        table.addCell(remark3);

        PdfPCell remark4 = new PdfPCell();
        remark4.setHorizontalAlignment(Element.ALIGN_TOP);
        remark4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        remark4.disableBorderSide(1);
        remark4.disableBorderSide(2);
        remark4.disableBorderSide(8);
        remark4.setPaddingTop(0);// 行与行之间高度间隙
        remark4.setPhrase(new Paragraph("2.批准为许可下单加工运作，审核签写为最终确认结算，若审核无签字确认，视为无效不予结算。", f11));
        remark4.setColspan(3);
        table.addCell(remark4);

        PdfPCell remark5 = new PdfPCell();
        remark5.setHorizontalAlignment(Element.ALIGN_TOP);
        remark5.setVerticalAlignment(Element.ALIGN_MIDDLE);
        remark5.disableBorderSide(1);
        remark5.disableBorderSide(2);
        remark5.disableBorderSide(8);
        remark5.setPaddingTop(0);// 行与行之间高度间隙
        remark5.setPhrase(new Paragraph("3.各工序运作中务必确保单据整洁，杜绝损坏，单据必须装入塑料袋中运作。", f11));
        remark5.setColspan(3);
        table.addCell(remark5);

        PdfPCell tableEnd = new PdfPCell();
        tableEnd.setHorizontalAlignment(Element.ALIGN_TOP);
        tableEnd.setVerticalAlignment(Element.ALIGN_MIDDLE);
        tableEnd.disableBorderSide(1);
        tableEnd.disableBorderSide(2);
        tableEnd.disableBorderSide(8);
        tableEnd.setPaddingTop(0);// 行与行之间高度间隙
        // A blank spacer row separates the notes from the signature line.
        tableEnd.setPhrase(new Paragraph("   ", f11));
        tableEnd.setColspan(3);
        table.addCell(tableEnd);

        PdfPCell foot5 = new PdfPCell();
        foot5.setHorizontalAlignment(Element.ALIGN_TOP);
        foot5.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // Turning off all sides leaves the signature cells unboxed.
        foot5.disableBorderSide(15);
        foot5.setPaddingTop(5);// 行与行之间高度间隙
        // Only the preparer's name is filled in. The review and approval cells are left as labels
        // for handwritten signatures.
        foot5.setPhrase(new Paragraph(String.format("制单：%s", ds.head().getString("create_name_")), f11));
        table.addCell(foot5);
        foot5.setPhrase(new Paragraph("审核：", f11));
        table.addCell(foot5);
        foot5.setPhrase(new Paragraph("审批：", f11));
        table.addCell(foot5);

        return table;
    }

    /**
     * No-op in this class. outputBody calls it so a subclass can append summary rows.
     */
    public void outputTableSum(PdfPTable tableBody) {
    }

    /**
     * Runs at the end of each page and stamps the same header, so every page shows identical
     * head-row data. onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped
     * in iText's unchecked ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            // Header values come from the dataset head record, not from the detail rows.
            DataRow dr = this.getTemplate().dataSet().head();

            // The table is never added to the document flow. It is written straight onto the
            // page's direct content at the left margin, 20 points below the top edge, which is why
            // it needs an explicit total width.
            PdfPTable table = new PdfPTable(8);
            table.getDefaultCell().setMinimumHeight(8);
            // Uses the full A4 width less both margins: 595 − 12 − 12 = 571 points.
            table.setTotalWidth(PageSize.A4.getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Relative widths totalling 143, so the first column is about 11/143 × 571 ≈ 44
            // points.
            table.setWidths(new int[]{11, 10, 20, 28, 10, 27, 12, 25});

            PdfPCell title = new PdfPCell();
            title.setHorizontalAlignment(Element.ALIGN_CENTER);
            title.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // Every header row must fill all 8 columns. This title takes the whole first row.
            title.setColspan(8);
            title.setMinimumHeight(40);
            title.setPhrase(new Paragraph("计时单交接结算表", f18));// 表格头部
            table.addCell(title);

            PdfPCell re_no_ = new PdfPCell();
            re_no_.setHorizontalAlignment(Element.ALIGN_TOP);
            re_no_.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // Dropping the right border here and the left border on the next cell joins the "No："
            // label and the number visually.
            re_no_.disableBorderSide(8);
            re_no_.setColspan(1);
            re_no_.setMinimumHeight(25);
            re_no_.setPhrase(new Paragraph("No：", f10));
            table.addCell(re_no_);

            PdfPCell re_noText = new PdfPCell();
            re_noText.setHorizontalAlignment(Element.ALIGN_TOP);
            re_noText.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // This cell drops both its left and right borders, so it blends into the label before
            // it and the date after it.
            re_noText.disableBorderSide(4);
            re_noText.disableBorderSide(8);
            re_noText.setColspan(2);

            re_noText.setPhrase(new Paragraph(dr.getString("re_no_"), f10));// 返修单号（re_no_）
            table.addCell(re_noText);

            PdfPCell re_date = new PdfPCell();
            re_date.setHorizontalAlignment(Element.ALIGN_TOP);
            re_date.setVerticalAlignment(Element.ALIGN_MIDDLE);
            re_date.disableBorderSide(4);
            re_date.setColspan(5);
            // The date is written as year/month/day joined by slashes.
            String tb_date_Str = dr.getFastDate("tb_date_").format("yyyy/MM/dd");
            re_date.setPhrase(new Paragraph(String.format("返修日期：%s", tb_date_Str), f10));// 返修日期（tb_date_）
            table.addCell(re_date);

            // The label row spans 2+1+1+1+1+1+1 = 8 columns, matching the value row below it.
            PdfPCell re_no = new PdfPCell();
            re_no.setHorizontalAlignment(Element.ALIGN_CENTER);
            re_no.setVerticalAlignment(Element.ALIGN_MIDDLE);
            re_no.setColspan(2);
            re_no.setMinimumHeight(20);
            re_no.setPhrase(new Paragraph("返修单号", f10));
            table.addCell(re_no);

            PdfPCell lot_no_ = new PdfPCell();
            lot_no_.setHorizontalAlignment(Element.ALIGN_CENTER);
            lot_no_.setVerticalAlignment(Element.ALIGN_MIDDLE);
            lot_no_.setColspan(1);
            lot_no_.setPhrase(new Paragraph("下单批号", f10));
            table.addCell(lot_no_);

            PdfPCell desc_ = new PdfPCell();
            desc_.setHorizontalAlignment(Element.ALIGN_CENTER);
            desc_.setVerticalAlignment(Element.ALIGN_MIDDLE);
            desc_.setColspan(1);
            desc_.setPhrase(new Paragraph("产品名称", f10));
            table.addCell(desc_);

            PdfPCell num = new PdfPCell();
            num.setHorizontalAlignment(Element.ALIGN_CENTER);
            num.setVerticalAlignment(Element.ALIGN_MIDDLE);
            num.setColspan(1);
            num.setPhrase(new Paragraph("数量", f10));
            table.addCell(num);

            PdfPCell spec_ = new PdfPCell();
            spec_.setHorizontalAlignment(Element.ALIGN_CENTER);
            spec_.setVerticalAlignment(Element.ALIGN_MIDDLE);
            spec_.setColspan(1);
            spec_.setPhrase(new Paragraph("规格", f10));
            table.addCell(spec_);

            PdfPCell color_ = new PdfPCell();
            color_.setHorizontalAlignment(Element.ALIGN_CENTER);
            color_.setVerticalAlignment(Element.ALIGN_MIDDLE);
            color_.setColspan(1);
            color_.setPhrase(new Paragraph("颜色", f10));
            table.addCell(color_);

            PdfPCell amount_pzhj = new PdfPCell();
            amount_pzhj.setHorizontalAlignment(Element.ALIGN_CENTER);
            amount_pzhj.setVerticalAlignment(Element.ALIGN_MIDDLE);
            amount_pzhj.setPhrase(new Paragraph("返工费用合计", f10));
            table.addCell(amount_pzhj);

            PdfPCell type_ = new PdfPCell();
            type_.setHorizontalAlignment(Element.ALIGN_CENTER);
            type_.setVerticalAlignment(Element.ALIGN_MIDDLE);
            type_.setColspan(2);
            // Every value cell spans two rows, so two table rows are filled at once. The reason
            // label added next therefore starts on the row after them.
            type_.setRowspan(2);
            type_.setMinimumHeight(35);
            // Values use the inherited getFont10 font, while the labels use the local 11-point
            // font.
            type_.setPhrase(new Paragraph(dr.getString("re_no_"), this.getFont10()));//返修单号(re_no_)
            table.addCell(type_);

            PdfPCell code_ = new PdfPCell();
            code_.setHorizontalAlignment(Element.ALIGN_CENTER);
            code_.setVerticalAlignment(Element.ALIGN_MIDDLE);
            code_.setColspan(1);
            code_.setRowspan(2);
            code_.setPhrase(new Paragraph(dr.getString("lot_no_"), this.getFont10()));//下单批号（lot_no_）
            table.addCell(code_);

            PdfPCell name_ = new PdfPCell();
            name_.setHorizontalAlignment(Element.ALIGN_CENTER);
            name_.setVerticalAlignment(Element.ALIGN_MIDDLE);
            name_.setColspan(1);
            name_.setRowspan(2);
            name_.setPhrase(new Paragraph(dr.getString("desc_"), this.getFont10()));//产品名称（desc_）
            table.addCell(name_);

            PdfPCell num_num = new PdfPCell();
            num_num.setHorizontalAlignment(Element.ALIGN_CENTER);
            num_num.setVerticalAlignment(Element.ALIGN_MIDDLE);
            num_num.setColspan(1);
            num_num.setRowspan(2);
            num_num.setPhrase(new Paragraph(dr.getString("num_"), this.getFont10()));//数量(num_)
            table.addCell(num_num);

            PdfPCell spec = new PdfPCell();
            spec.setHorizontalAlignment(Element.ALIGN_CENTER);
            spec.setVerticalAlignment(Element.ALIGN_MIDDLE);
            spec.setColspan(1);
            spec.setRowspan(2);
            spec.setPhrase(new Paragraph(dr.getString("spec_"), this.getFont10()));//规格(spec_ )
            table.addCell(spec);

            PdfPCell color = new PdfPCell();
            color.setHorizontalAlignment(Element.ALIGN_CENTER);
            color.setVerticalAlignment(Element.ALIGN_MIDDLE);
            color.setColspan(1);
            color.setRowspan(2);
            color.setPhrase(new Paragraph(dr.getString("color_"), this.getFont10()));//颜色 ( color_)
            table.addCell(color);

            PdfPCell amount = new PdfPCell();
            amount.setHorizontalAlignment(Element.ALIGN_CENTER);
            amount.setVerticalAlignment(Element.ALIGN_MIDDLE);
            amount.setRowspan(2);
            amount.setPhrase(new Paragraph(dr.getString("amount_"), this.getFont10()));//合计费用 (amount_)
            table.addCell(amount);

            // The label (2 columns) and the reason text (6 columns) make one full row. The minimum
            // height leaves room for several lines.
            PdfPCell remark = new PdfPCell();
            remark.setHorizontalAlignment(Element.ALIGN_CENTER);
            remark.setVerticalAlignment(Element.ALIGN_MIDDLE);
            remark.setColspan(2);
            remark.setMinimumHeight(60);
            remark.setPhrase(new Paragraph("计时原因", f10));
            table.addCell(remark);

            PdfPCell remarkText = new PdfPCell();
            remarkText.setHorizontalAlignment(Element.ALIGN_CENTER);
            remarkText.setVerticalAlignment(Element.ALIGN_MIDDLE);
            remarkText.setColspan(6);
            remarkText.setPhrase(new Paragraph(dr.getString("remark_"), this.getFont10()));//计时原因(remark_)
            table.addCell(remarkText);

            // The last header row is a full-width caption that sits directly above the detail
            // table.
            PdfPCell responsible = new PdfPCell();
            responsible.setHorizontalAlignment(Element.ALIGN_CENTER);
            responsible.setVerticalAlignment(Element.ALIGN_MIDDLE);
            responsible.setColspan(8);
            responsible.setMinimumHeight(25);
            responsible.setPhrase(new Paragraph("工序责任分担", f10));
            table.addCell(responsible);

            /*
             * 写入页头
             */
            table.writeSelectedRows(0, 11, this.getTemplate().getMarginLeft(), PageSize.A4.getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            // Wrapping keeps the original exception as the cause while fitting the unchecked
            // signature.
            throw new ExceptionConverter(de);
        }
    }

}
