// Stand-in for the framework's ExportPdf, written from this module's calls: writes a PDF to the
// response with iText, laid out by a PrintTemplate chosen by its id (the simple name of a template
// class of this program), or a one-page PDF holding only a message (such as the failed lookup of a
// printout).
package cn.cerc.mis.print;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.Utilities;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

public class ExportPdf {
    private final HttpServletResponse response;
    private PrintTemplate template;

    public ExportPdf(Object owner, HttpServletResponse response) {
        this.response = response;
    }

    /** Chooses the template class of this program whose simple name is templateId. */
    public void setTemplateId(String templateId) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(PrintTemplate.class));
        for (BeanDefinition item : scanner.findCandidateComponents("site.obvoro")) {
            String name = item.getBeanClassName();
            if (name != null && name.substring(name.lastIndexOf('.') + 1).equals(templateId)) {
                try {
                    template = (PrintTemplate) Class.forName(name).getDeclaredConstructor().newInstance();
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }
        throw new RuntimeException("没有找到打印模版：" + templateId);
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    public void export() throws IOException, DocumentException {
        Rectangle size = template.getPageWidth() > 0 && template.getPageHeight() > 0
                ? new Rectangle(Utilities.millimetersToPoints(template.getPageWidth()),
                        Utilities.millimetersToPoints(template.getPageHeight()))
                : PageSize.A4;
        if (template.isBroadwise())
            size = size.rotate();
        Document document = new Document(size, template.getMarginLeft(), template.getMarginRight(),
                template.getMarginTop(), template.getMarginBottom());
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename=\"report.pdf\"");
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        template.output(document, writer);
        document.close();
    }

    /** A PDF that holds only the message. */
    public void export(String message) throws IOException, DocumentException {
        Document document = new Document(PageSize.A4);
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename=\"message.pdf\"");
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        BaseFont font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        document.add(new Paragraph(message == null ? "" : message, new com.itextpdf.text.Font(font, 12)));
        document.close();
    }
}
