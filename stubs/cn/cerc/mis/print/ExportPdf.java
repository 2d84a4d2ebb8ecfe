// Stand-in for the framework's ExportPdf, written from this module's calls: writes a one-page PDF
// that shows a message (for a report that could not be made) to the response.
package cn.cerc.mis.print;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ExportPdf {
    private final HttpServletResponse response;

    public ExportPdf(Object owner, HttpServletResponse response) {
        this.response = response;
    }

    public void export(String message) throws DocumentException, IOException {
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename=\"message.pdf\"");
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        BaseFont font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        document.add(new Paragraph(message, new Font(font, 12, Font.NORMAL)));
        document.close();
    }
}
