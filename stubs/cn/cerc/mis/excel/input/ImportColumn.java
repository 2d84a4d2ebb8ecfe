// Part of the framework's replacement (stubs/): one column of an Excel import template, its
// field code and caption.
package cn.cerc.mis.excel.input;

public class ImportColumn {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The cell's text as the value of the field; a column with a format checks it. */
    public Object read(String text) throws ColumnValidateException {
        return text;
    }
}
