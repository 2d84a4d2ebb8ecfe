// Stand-in for the framework's NumberColumn, written from this module's calls: a column whose value
// is the number of its field.
package cn.cerc.mis.excel.output;

public class NumberColumn extends Column {

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
        setAlign("right");
    }

    @Override
    public Object getValue() {
        return getRecord() == null ? 0d : getRecord().getDouble(getCode());
    }
}
