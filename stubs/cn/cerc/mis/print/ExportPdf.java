// Stand-in for the framework's ExportPdf, written from this module's calls: writes a one-page PDF
// holding a message (the failed lookup of a printout) to the response.
package cn.cerc.mis.print;

import cn.cerc.db.core.IHandle;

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

    public ExportPdf(IHandle handle, HttpServletResponse response) {
        this.response = response;
    }

    public void export(String message) throws DocumentException, IOException {
        response.setContentType("application/pdf");
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        BaseFont font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        document.add(new Paragraph(message == null ? "" : message, new Font(font, 12)));
        document.close();
    }
}
