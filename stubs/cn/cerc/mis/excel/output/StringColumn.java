// Stand-in for the framework's StringColumn, written from this module's calls: a column whose value
// is the text of its field.
package cn.cerc.mis.excel.output;

public class StringColumn extends Column {

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        return getRecord() == null ? "" : getRecord().getString(getCode());
    }
}
