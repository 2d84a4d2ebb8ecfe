// Stand-in for the framework's Column (excel output), written from this module's calls: a column of
// a printed or exported table, with its field code, title, width and alignment.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public abstract class Column {
    private final String code;
    private final String name;
    private final int width;
    private String align = "center";

    public Column(String code, String name, int width) {
        this.code = code;
        this.name = name;
        this.width = width;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public String getAlign() {
        return align;
    }

    public Column setAlign(String align) {
        this.align = align;
        return this;
    }

    public abstract String getText(DataRow row);
}
