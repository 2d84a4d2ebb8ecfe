// Stand-in for the framework's Column (excel output), written from this module's calls: a column of
// a printed or exported table, its field code, caption, relative width and alignment (center unless
// set), and the text of a record in it; getValue reads the field of the record set by setRecord.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public abstract class Column {
    private final String code;
    private final String name;
    private final int width;
    private String align = "center";
    private DataRow record;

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

    public DataRow getRecord() {
        return record;
    }

    public void setRecord(DataRow record) {
        this.record = record;
    }

    public abstract String getText(DataRow row);

    /** The value of the column in the record set by setRecord (its text, unless the column says otherwise). */
    public Object getValue() {
        return record == null ? "" : getText(record);
    }
}
