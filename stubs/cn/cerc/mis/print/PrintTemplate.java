// Stand-in for the framework's PrintTemplate, written from this module's calls: a PDF layout (page
// size in mm, margins in points, landscape or not, file name, columns) that writes the records of
// its DataSet with iText in output().
package cn.cerc.mis.print;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class PrintTemplate {
    private DataSet dataSet = new DataSet();
    private final List<Column> columns = new ArrayList<>();
    private String fileName = "report";
    private int pageWidth;
    private int pageHeight;
    private int marginTop = 36;
    private int marginBottom = 36;
    private int marginLeft = 36;
    private int marginRight = 36;
    private boolean broadwise;

    public abstract void output(Document document, PdfWriter writer) throws DocumentException, IOException;

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** Width of the page in mm; 0 for A4. */
    public int getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    /** Height of the page in mm; 0 for A4. */
    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public boolean isBroadwise() {
        return broadwise;
    }

    /** Landscape when true. */
    public void setBroadwise(boolean broadwise) {
        this.broadwise = broadwise;
    }
}
