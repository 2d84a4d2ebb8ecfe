/*
 * Builds a PDF production summary whose per-item quantity columns are not fixed but come from the
 * head row's "set" text. That text is a bracketed, comma-separated list of backtick-separated
 * entries: the first part names a column, the second holds a completion date and an optional third
 * holds a remark. The constructor picks page size and orientation from the page code, and
 * initColumns turns each entry into a numeric column. outputTableSum totals those same fields and
 * appends completion-date and remark rows, and onEndPage draws the title and sign-off header on
 * every page. initColumns and outputTableSum must derive identical field names, since totals are
 * looked up by those names.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

public class TranMakeSummaryReport extends AbstractTranReport {
    /**
     * Page code from the caller; the constructor compares it with "A3_H" and "A3_V", and
     * initColumns compares it with "A3" to choose column width.
     */
    private final String page;

    public TranMakeSummaryReport(HttpServletResponse response, String page) {
        super(response);
        this.page = page;
        getTemplate().setMarginTop(65);
        // A3_H and A3_V both use a 420 by 297 page, and only A3_V also sets broadwise; any other
        // code, null included, keeps the template's default size and sets broadwise.
        if ("A3_H".equals(page)) {
            getTemplate().setPageWidth(420);
            getTemplate().setPageHeight(297);
        } else if ("A3_V".equals(page)) {
            getTemplate().setPageWidth(420);
            getTemplate().setPageHeight(297);
            getTemplate().setBroadwise(true);
        } else {
            getTemplate().setBroadwise(true);
        }
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
        getTemplate().setFileName("生产汇总表");
    }


    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 4));
        template.addColumn(new StringColumn("Desc_", "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "生产数量", 5));
        // The head row's "set" text drives the extra columns: "[A`x`r, B`y]" loses its brackets,
        // splits into "A`x`r" and " B`y", and adds columns titled A and B. An empty set text still
        // splits into one empty entry, so one unnamed column is added.
        DataRow record = getTemplate().dataSet().head();
        String str = record.getString("set");
        str = str.replace("[", "");
        str = str.replace("]", "");
        String[] set = str.split(",");
        for (String manageNo : set) {
            String filed = manageNo.split("`")[0].trim();
            String name = manageNo.split("`")[0].trim();
            // With a non-empty Issue the data field becomes name~Issue while the header keeps the
            // bare name, so entry A with Issue 7 reads field "A~7" under header "A".
            if (!Utils.isEmpty(record.getString("Issue"))) {
                filed = manageNo.split("`")[0].trim() + "~" + record.getString("Issue");
            }

            // Width 5 applies only when page is exactly "A3"; every other code, A3_H and A3_V
            // included, gets width 6.
            if ("A3".equals(page)) {
                template.addColumn(new NumberColumn(filed, name, 5));
            } else {
                template.addColumn(new NumberColumn(filed, name, 6));
            }
        }

    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        DataSet dataSet = getTemplate().dataSet();
        DataRow record = dataSet.head();
        // Totals Num_ plus one field per set entry, keyed exactly as initColumns keyed the
        // columns; run() is called after every addField so the totals read below cover all of
        // them.
        SumRecord sum = new SumRecord(dataSet);
        sum.addField("Num_");
        String str = record.getString("set");
        str = str.replace("[", "");
        str = str.replace("]", "");
        String[] set = str.split(",");
        for (String manageNo : set) {
            if (!Utils.isEmpty(record.getString("Issue"))) {
                sum.addField(manageNo.split("`")[0].trim() + "~" + record.getString("Issue"));
            } else {
                sum.addField(manageNo.split("`")[0].trim());
            }
        }

        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Summary row: the label spans the 序 and 品名规格 columns, then the Num_ total, then one total
        // per entry in column order, so the row fills all 3 + n columns.
        cell.setPhrase(new Paragraph("汇总：", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        for (String manageNo : set) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            if (!Utils.isEmpty(record.getString("Issue"))) {
                sum.addField(manageNo.split("`")[0].trim());
                cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble(manageNo.split("`")[0].trim() + "~" + record.getString("Issue"))), getFont10()));
            } else {
                cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble(manageNo.split("`")[0].trim())), getFont10()));
            }
            cell.setColspan(1);
            tableBody.addCell(cell);

        }

        // Completion-date row: label over two columns, a blank cell under the quantity column,
        // then one cell per entry taken from its second backtick part.
        PdfPCell cell2 = createDataCell();
        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setPhrase(new Paragraph("完成时间", getFont10()));
        cell2.setColspan(2);
        tableBody.addCell(cell2);
        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setPhrase(new Paragraph(" ", getFont10()));
        cell2.setColspan(1);
        tableBody.addCell(cell2);

        for (String manageNo : set) {
            // Every entry needs a second backtick part at least ten characters long, or the index
            // or substring throws; substring(5, 10) keeps characters 5 to 9, which for a
            // yyyy-MM-dd value is the MM-dd part.
            String date = manageNo.split("`")[1].trim();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(date.substring(5, 10), getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }

        // Remark row uses the same layout; an entry without a third backtick part gets an empty
        // cell so the row stays aligned with the columns.
        PdfPCell cell3 = createDataCell();
        cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell3.setPhrase(new Paragraph("备注", getFont10()));
        cell3.setColspan(2);
        tableBody.addCell(cell3);
        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setPhrase(new Paragraph(" ", getFont10()));
        cell2.setColspan(1);
        tableBody.addCell(cell2);

        for (String manageNo : set) {
            String[] arr = manageNo.split("`");
            String remark = "";
            if (arr.length > 2)
                remark = arr[2].trim();

            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(remark, getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f11 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // 配置主表格
            PdfPTable table1 = new PdfPTable(5);
            table1.getDefaultCell().setMinimumHeight(5);
            // Five columns in the ratio 15:15:15:2:2 share the page width minus the side margins.
            // Row one holds the title over three columns, the page-number text and the total-pages
            // image. Row two holds auditor, customer, issue and a two-column creator cell.
            table1.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            int[] intb = {15, 15, 15, 2, 2};
            table1.setWidths(intb);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(3);
            cell.setPaddingLeft(40);
            // The title is the company name followed directly by the template file name.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f16));
            table1.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", f8));
            table1.addCell(cell2);

            // The image from getTotalPage() fills the narrow last column beside the page-number
            // text.
            PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell3.setRight(0);
            table1.addCell(cell3);

            PdfPCell cell4 = new PdfPCell();
            cell4.setColspan(1);
            cell4.setPaddingTop(10);
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setPhrase(new Paragraph("审核：", f10));
            table1.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setColspan(1);
            cell5.setPaddingTop(10);
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setPhrase(new Paragraph(String.format("客户：%s", head.getString("CusName_")), f11));
            table1.addCell(cell5);

            PdfPCell cell7 = new PdfPCell();
            cell7.setColspan(1);
            cell7.setPaddingTop(10);
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setPhrase(new Paragraph(String.format("期号：%s", head.getString("Issue")), f11));
            table1.addCell(cell7);

            PdfPCell cell6 = new PdfPCell();
            cell6.setColspan(2);
            // The negative left padding moves the creator text 30 points left of its cell's edge.
            cell6.setPaddingLeft(-30);
            cell6.setPaddingTop(10);
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), f10));
            table1.addCell(cell6);

            // The row range 0 to 10 exceeds the two rows built, so both are written, with the
            // table's top 20 points below the page's top edge, straight onto the page content.
            table1.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception e) {
            // Font or image failures are rethrown as iText's unchecked ExceptionConverter because
            // this page-event method declares no checked exceptions.
            throw new ExceptionConverter(e);
        }
    }
}
