package site.obvoro.common.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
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

import javax.servlet.http.HttpServletResponse;

/**
 * 单据打印的基类：按模板的栏位输出单身表格、合计行与表尾，页首由子类在 onEndPage 中输出
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private final HttpServletResponse response;
    private final PrintTemplate template = new PrintTemplate();
    private BaseFont chineseFont;
    private Font font10;
    private PdfTemplate totalPage;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    public BaseFont getChineseFont() {
        if (chineseFont == null) {
            try {
                chineseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            } catch (DocumentException | IOException e) {
                throw new RuntimeException(e);
            }
        }
        return chineseFont;
    }

    public Font getFont10() {
        if (font10 == null)
            font10 = new Font(getChineseFont(), 10, Font.NORMAL);
        return font10;
    }

    /** 总页数，在文档关闭时写入 */
    public PdfTemplate getTotalPage() {
        return totalPage;
    }

    public PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setMinimumHeight(14);
        return cell;
    }

    public abstract void initColumns(PrintTemplate template);

    public void outputTableSum(PdfPTable tableBody) {
    }

    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    public void export(DataSet dataSet) throws DocumentException, IOException {
        template.setDataSet(dataSet);
        template.getColumns().clear();
        initColumns(template);

        float mm = 72f / 25.4f;
        Rectangle pageSize = new Rectangle(template.getPageWidth() * mm, template.getPageHeight() * mm);
        Document document = new Document(pageSize, template.getMarginLeft(), template.getMarginRight(),
                template.getMarginTop(), template.getMarginBottom());
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename="
                + URLEncoder.encode(template.getFileName() + ".pdf", StandardCharsets.UTF_8));
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        writer.setPageEvent(this);
        document.open();

        int[] widths = new int[template.getColumns().size()];
        PdfPTable table = new PdfPTable(widths.length);
        for (int i = 0; i < widths.length; i++)
            widths[i] = template.getColumns().get(i).getWidth();
        table.setWidths(widths);
        table.setWidthPercentage(100);
        table.setHeaderRows(1);
        for (Column column : template.getColumns()) {
            PdfPCell cell = createDataCell();
            cell.setPhrase(new Paragraph(column.getName(), getFont10()));
            table.addCell(cell);
        }
        for (DataRow row : dataSet.records()) {
            for (Column column : template.getColumns()) {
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
        // 合计行少于栏位数时补足空格，否则不完整的一行不会输出
        table.completeRow();
        document.add(table);
        PdfPTable foot = outputReportFoot(dataSet);
        if (foot != null)
            document.add(foot);
        document.close();
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        totalPage = writer.getDirectContent().createTemplate(40, 12);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Phrase("共" + writer.getPageNumber() + "页", new Font(getChineseFont(), 8)), 0, 2, 0);
    }
}
