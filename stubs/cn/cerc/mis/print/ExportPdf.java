// Stand-in for the framework's ExportPdf, written from this module's calls: writes a one-page PDF
// holding a message (used when a print has no data).
package cn.cerc.mis.print;

import cn.cerc.db.core.IHandle;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ExportPdf {
    private final HttpServletResponse response;

    public ExportPdf(IHandle handle, HttpServletResponse response) {
        this.response = response;
    }

    public void export(String message) throws IOException, DocumentException {
        response.setContentType("application/pdf");
        response.setCharacterEncoding("UTF-8");
        Document document = new Document();
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        BaseFont font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        document.add(new Paragraph(message, new Font(font, 12, Font.NORMAL)));
        document.close();
    }
}
