// Stand-in for the framework's PrintTemplate, written from this module's calls: the layout of a
// printed document: file name, page size (millimetres, A4 when unset), margins (points), the
// columns of its table, and the data set it prints.
package cn.cerc.mis.print;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;

import java.util.ArrayList;
import java.util.List;

public class PrintTemplate {
    private final List<Column> columns = new ArrayList<>();
    private DataSet dataSet = new DataSet();
    private String fileName = "report";
    private int marginTop = 36;
    private int marginBottom = 36;
    private int marginLeft = 20;
    private int marginRight = 20;
    private int pageWidth;
    private int pageHeight;

    public PrintTemplate addColumn(Column column) {
        columns.add(column);
        return this;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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

    public int getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }
}
