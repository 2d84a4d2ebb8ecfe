package site.obvoro.common.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * 单据报表（PDF）：按模板的纸张、边距与栏位输出单身表格与页脚，页头由子类在 onEndPage 中绘制
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private final HttpServletResponse response;
    private final PrintTemplate template = new PrintTemplate();
    private BaseFont chineseFont;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    public abstract void initColumns(PrintTemplate template);

    /** 单身：每笔记录一行，栏位依模板 */
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(Math.max(1, template.getColumns().size()));
        table.setWidthPercentage(100);
        table.setHeaderRows(1);
        Font font = getFont10();
        for (Column col : template.getColumns())
            table.addCell(new Paragraph(col.getName(), font));
        PdfPCell cell = createDataCell();
        for (DataRow row : dataSet) {
            for (Column col : template.getColumns()) {
                col.setRecord(row);
                cell.setPhrase(new Paragraph(String.valueOf(col.getValue()), font));
                table.addCell(cell);
            }
        }
        document.add(table);
    }

    /** 页脚表格，无则为 null */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    public BaseFont getChineseFont() {
        if (chineseFont == null) {
            try {
                chineseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            } catch (DocumentException | IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return chineseFont;
    }

    public Font getFont10() {
        return new Font(getChineseFont(), 10, Font.NORMAL);
    }

    public float getBodyCellMinimumHeight() {
        return 20;
    }

    public boolean isShowBorder() {
        return true;
    }

    public PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setMinimumHeight(getBodyCellMinimumHeight());
        if (!isShowBorder())
            cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /** 以 dataSet（单头在 head）输出报表到 response */
    public void export(DataSet dataSet) throws DocumentException, IOException {
        template.setDataSet(dataSet);
        template.getColumns().clear();
        initColumns(template);
        Rectangle pageSize = PageSize.A4;
        if (template.getPageWidth() > 0 && template.getPageHeight() > 0)
            pageSize = new Rectangle(template.getPageWidth() * 72 / 25.4f, template.getPageHeight() * 72 / 25.4f);
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename*=UTF-8''"
                + URLEncoder.encode(template.getFileName() + ".pdf", StandardCharsets.UTF_8).replace("+", "%20"));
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
}
