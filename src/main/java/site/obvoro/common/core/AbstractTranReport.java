/*
 * Writes a bill as a PDF straight into the HTTP response. export is the entry point: it stores the
 * data set in the inner template, lets the subclass fill the column list through initColumns, and
 * sizes the page from the template. It then opens the document and calls template.output, which
 * calls back into outputBody to build the detail table and the foot. The instance is also the
 * writer's page-event handler, so onOpenDocument and onCloseDocument share the totalPage
 * placeholder with the subclass's onEndPage. Fonts are created lazily and reused for the life of
 * one instance.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.Utilities;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * 单据报表：以 iText 将单据（单头 + 明细）按模板的纸张、边距与栏位写成 PDF（模板设为横向时纸张以长边为宽横放）。明细表格（outputBody、createBodyTable，
 * 子类可改写；setShowBorder 可去掉边框）的栏位由子类的 initColumns 定义，其后是合计列（outputTableSum）与表尾
 * （outputReportFoot）；每页的页头由子类的 onEndPage 写在上边距内，总页数在文件结束时填入。
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    /**
     * export sets the content type and header before it takes the output stream, because headers
     * cannot change once body bytes are written.
     */
    private final HttpServletResponse response;
    private final PrintTemplate template;
    /**
     * Loaded once by getChineseFont and shared by every Font this instance creates.
     */
    private BaseFont chineseFont;
    private Font font10;
    /**
     * Null until onOpenDocument runs, so getTotalPage returns null if it is called before
     * document.open in export.
     */
    private PdfTemplate totalPage;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
        // The anonymous template's output goes to outputBody, so subclasses shape the body by
        // overriding outputBody, not the template.
        this.template = new PrintTemplate() {
            @Override
            public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
                outputBody(document, writer);
            }
        };
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    /**
     * Called by export right after the column list is cleared; each Column added here becomes one
     * table column, in order, with its width, title and alignment.
     */
    public abstract void initColumns(PrintTemplate template);

    /** 明细表格的合计列，默认没有 */
    public void outputTableSum(PdfPTable tableBody) {
    }

    /** 表尾表格，无则为 null */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    public BaseFont getChineseFont() {
        if (chineseFont == null) {
            try {
                // The ",0" at the end of the FontConfig path selects the first font in the
                // collection file; load failures are rethrown unchecked through ExceptionConverter
                // so callers need not declare them.
                chineseFont = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi, BaseFont.IDENTITY_H, false);
            } catch (DocumentException | IOException e) {
                throw new ExceptionConverter(e);
            }
        }
        return chineseFont;
    }

    public Font getFont10() {
        // A single 10-point regular font is used for every title cell and data cell.
        if (font10 == null)
            font10 = new Font(getChineseFont(), 10, Font.NORMAL);
        return font10;
    }

    /** 总页数：每页页头引用，文件结束时填入 */
    public PdfTemplate getTotalPage() {
        return totalPage;
    }

    public float getBodyCellMinimumHeight() {
        // Minimum height in points for each title and data cell; subclasses can override it to
        // space rows differently.
        return 16;
    }

    /**
     * createDataCell reads this as each cell is built, so setShowBorder must be called before
     * export to take effect.
     */
    private boolean showBorder = true;

    /** 明细表格是否显示边框（默认显示） */
    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    /** 明细栏的空白格 */
    public PdfPCell createDataCell() {
        // Every title cell and data cell starts here, which keeps height, vertical centring and
        // the border choice the same across the table.
        PdfPCell cell = new PdfPCell();
        cell.setMinimumHeight(getBodyCellMinimumHeight());
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        if (!isShowBorder())
            cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /** 单身与表尾 */
    public void outputBody(Document document, PdfWriter writer) throws DocumentException, IOException {
        // Reads back the data set that export stored with setDataSet.
        DataSet dataSet = template.dataSet();
        outputBody(document, dataSet);
        // The foot is added after the detail table, so it follows the last row and may land on a
        // later page.
        PdfPTable foot = outputReportFoot(dataSet);
        if (foot != null)
            document.add(foot);
    }

    /** 明细表格：栏位标题、各笔记录（栏位依模板，createBodyTable）与合计列 */
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = createBodyTable(template.getColumns(), dataSet);
        outputTableSum(table);
        // 合计列少于栏位数时补足空格，否则不完整的一行不会输出
        table.completeRow();
        document.add(table);
    }

    /** 明细表格：栏位标题一行，每笔记录一行 */
    public PdfPTable createBodyTable(java.util.List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        // Widths act as relative weights: widths 2, 1, 1 give 50%, 25% and 25% of the page width.
        int[] widths = columns.stream().mapToInt(Column::getWidth).toArray();
        // At least one column, because PdfPTable rejects zero; with no columns the table has one
        // column and no title cells.
        PdfPTable table = new PdfPTable(Math.max(1, widths.length));
        table.setWidthPercentage(100);
        // Skipped when there are no columns or every width is zero, which leaves iText's equal
        // widths instead of passing a mismatched or all-zero array.
        if (widths.length > 0 && java.util.Arrays.stream(widths).sum() > 0)
            table.setWidths(widths);
        // The title row repeats at the top of every page the table spans.
        table.setHeaderRows(1);
        for (Column column : columns) {
            PdfPCell cell = createDataCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(column.getName(), getFont10()));
            table.addCell(cell);
        }
        // Each record adds exactly one cell per column, so the cell count stays a multiple of the
        // column count and every record fills one row.
        for (DataRow row : dataSet.records()) {
            for (Column column : columns) {
                PdfPCell cell = createDataCell();
                // Only "left" and "right" move the text to that side; any other value, null
                // included, centres it.
                cell.setHorizontalAlignment("left".equals(column.getAlign()) ? Element.ALIGN_LEFT
                        : "right".equals(column.getAlign()) ? Element.ALIGN_RIGHT : Element.ALIGN_CENTER);
                cell.setPhrase(new Paragraph(column.getText(row), getFont10()));
                table.addCell(cell);
            }
        }
        return table;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // Reserves a blank 30 by 12 point area that page headers can place before the page count
        // is known.
        totalPage = writer.getDirectContent().createTemplate(30, 12);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        // Runs during document.close, so every page that placed the template shows the same total,
        // drawn in 8-point text 2 points above the template's bottom edge.
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Phrase(String.format("共%d页", writer.getPageNumber()), new Font(getChineseFont(), 8)), 0, 2, 0);
    }

    /** 以 dataSet（单头 + 明细）输出 PDF 至请求的回应，文件名取模板的 fileName */
    public void export(DataSet dataSet) throws IOException, DocumentException {
        // The data set must be stored before template.output runs, because outputBody reads it
        // back from the template.
        template.setDataSet(dataSet);
        // Clearing first means calling export again on the same instance does not leave
        // initColumns adding a duplicate set of columns.
        template.getColumns().clear();
        initColumns(template);
        // Custom paper is used only when both sizes are positive; they are in millimetres and
        // converted to points, e.g. 210 mm gives about 595 pt. Otherwise the page is A4.
        Rectangle size = template.getPageWidth() > 0 && template.getPageHeight() > 0
                ? new Rectangle(Utilities.millimetersToPoints(template.getPageWidth()),
                        Utilities.millimetersToPoints(template.getPageHeight()))
                : PageSize.A4;
        // 横向：纸张以长边为宽横放（不论尺寸设定的先后）
        if (template.isBroadwise() && size.getWidth() < size.getHeight())
            size = size.rotate();
        // The template's margin values go to Document unconverted, and Document reads them as
        // points.
        Document document = new Document(size, template.getMarginLeft(), template.getMarginRight(),
                template.getMarginTop(), template.getMarginBottom());
        response.setContentType("application/pdf");
        // filename* carries the UTF-8 percent-encoded name; + is replaced with %20 because
        // URLEncoder turns spaces into +, and inline asks the browser to display rather than
        // download.
        response.setHeader("Content-Disposition", "inline; filename*=UTF-8''"
                + URLEncoder.encode(template.getFileName() + ".pdf", StandardCharsets.UTF_8).replace("+", "%20"));
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        // Must come before document.open so onOpenDocument runs and creates totalPage before any
        // page is written.
        writer.setPageEvent(this);
        document.open();
        // Going through the template lets its output override reach outputBody.
        template.output(document, writer);
        // Closing fires onCloseDocument, which fills in the page total, and finishes writing the
        // PDF to the response.
        document.close();
    }
}
