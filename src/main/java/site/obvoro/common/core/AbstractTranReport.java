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
 * 单据打印：以 iText 输出 PDF 到响应。子类定义表格栏位（initColumns）、合计行（outputTableSum）、
 * 表尾（outputReportFoot）与每页页首（onEndPage）；总页数在文件结束时写入 getTotalPage 的模板。
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private static final float MM = 72f / 25.4f;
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

    public abstract void outputTableSum(PdfPTable tableBody);

    public abstract PdfPTable outputReportFoot(DataSet ds);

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
        return new Font(getChineseFont(), 10f, Font.NORMAL);
    }

    /** 总页数的模板，文件结束时写入 */
    public PdfTemplate getTotalPage() {
        return totalPage;
    }

    public PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setMinimumHeight(16f);
        return cell;
    }

    public void export(DataSet dataSet) throws DocumentException, IOException {
        template.setDataSet(dataSet);
        initColumns(template);
        Rectangle size = template.getPageWidth() > 0
                ? new Rectangle(template.getPageWidth() * MM, template.getPageHeight() * MM)
                : PageSize.A4;
        Document document = new Document(size, template.getMarginLeft(), template.getMarginRight(),
                template.getMarginTop(), template.getMarginBottom());
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename=\""
                + URLEncoder.encode(template.getFileName(), StandardCharsets.UTF_8) + ".pdf\"");
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        writer.setPageEvent(this);
        document.open();

        int[] widths = new int[template.getColumns().size()];
        for (int i = 0; i < widths.length; i++)
            widths[i] = template.getColumns().get(i).getWidth();
        PdfPTable table = new PdfPTable(widths.length);
        table.setWidthPercentage(100f);
        table.setWidths(widths);
        table.setHeaderRows(1);
        for (Column column : template.getColumns()) {
            PdfPCell cell = createDataCell();
            cell.setPhrase(new Paragraph(column.getName(), getFont10()));
            table.addCell(cell);
        }
        for (DataRow row : dataSet) {
            for (Column column : template.getColumns()) {
                PdfPCell cell = createDataCell();
                if ("left".equals(column.getAlign()))
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPhrase(new Paragraph(column.getText(row), getFont10()));
                table.addCell(cell);
            }
        }
        outputTableSum(table);
        document.add(table);
        document.add(outputReportFoot(dataSet));
        document.close();
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        totalPage = writer.getDirectContent().createTemplate(30, 12);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Phrase("共" + writer.getPageNumber() + "页", new Font(getChineseFont(), 8f)), 0, 2, 0);
    }
}
