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
    private float pageWidth;
    private float pageHeight;
    private float marginTop = 36;
    private float marginBottom = 36;
    private float marginLeft = 36;
    private float marginRight = 36;
    private boolean broadwise;

    public abstract void output(Document document, PdfWriter writer) throws DocumentException, IOException;

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PrintTemplate addColumn(Column column) {
        columns.add(column);
        return this;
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
    public float getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    /** Height of the page in mm; 0 for A4. */
    public float getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
    }

    public boolean isBroadwise() {
        return broadwise;
    }

    /** Landscape: the printed page lies on its long side, whatever order the size is set in. */
    public void setBroadwise(boolean broadwise) {
        this.broadwise = broadwise;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }
}
