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
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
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
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 单据打印（PDF）：页面与栏位由 PrintTemplate 定义，表头表尾由子类在页事件中输出
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private final HttpServletResponse response;
    private final PrintTemplate template = new PrintTemplate();
    private BaseFont chineseFont;
    private PdfTemplate totalPage;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    public abstract void initColumns(PrintTemplate template);

    public abstract void outputTableSum(PdfPTable table);

    public abstract PdfPTable outputReportFoot(DataSet dataSet);

    public void export(DataSet dataSet) throws IOException, DocumentException {
        template.setDataSet(dataSet);
        initColumns(template);
        float mm = 72f / 25.4f;
        Rectangle pageSize = new Rectangle(template.getPageWidth() * mm, template.getPageHeight() * mm);
        if (template.isBroadwise())
            pageSize = pageSize.rotate();
        response.setContentType("application/pdf");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-Disposition", "inline; filename=\""
                + URLEncoder.encode(template.getFileName(), StandardCharsets.UTF_8) + ".pdf\"");
        Document document = new Document(pageSize, template.getMarginLeft(), template.getMarginRight(),
                template.getMarginTop(), template.getMarginBottom());
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        writer.setPageEvent(this);
        document.open();
        outputBody(document, dataSet);
        PdfPTable foot = outputReportFoot(dataSet);
        if (foot != null)
            document.add(foot);
        document.close();
    }

    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        document.add(createBodyTable(template.getColumns(), dataSet));
    }

    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException {
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        int[] widths = new int[columns.size()];
        for (int i = 0; i < widths.length; i++)
            widths[i] = columns.get(i).getWidth();
        table.setWidths(widths);
        table.setHeaderRows(1);
        for (Column column : columns) {
            PdfPCell cell = createDataCell();
            cell.setPhrase(new Paragraph(column.getName(), getFont10()));
            table.addCell(cell);
        }
        for (DataRow row : dataSet) {
            for (Column column : columns) {
                PdfPCell cell = createDataCell();
                if ("left".equals(column.getAlign()))
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                else if ("right".equals(column.getAlign()))
                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setPhrase(new Paragraph(column.getText(row), getFont10()));
                table.addCell(cell);
            }
        }
        outputTableSum(table);
        return table;
    }

    public PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPadding(2);
        return cell;
    }

    public BaseFont getChineseFont() {
        if (chineseFont == null) {
            try {
                chineseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            } catch (DocumentException | IOException e) {
                throw new ExceptionConverter(e);
            }
        }
        return chineseFont;
    }

    public Font getFont10() {
        return new Font(getChineseFont(), 10, Font.NORMAL);
    }

    /** 总页数：文件结束时写入的模板 */
    public PdfTemplate getTotalPage() {
        return totalPage;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        totalPage = writer.getDirectContent().createTemplate(40, 12);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Phrase("共" + writer.getPageNumber() + "页", new Font(getChineseFont(), 8, Font.NORMAL)), 0, 2, 0);
    }
}
