// Stand-in for the framework's ImportNumberColumn, written from this module's calls: a numeric
// column of an Excel import template.
package cn.cerc.mis.excel.input;

public class ImportNumberColumn extends ImportColumn {

    @Override
    public Object read(String text) throws ColumnValidateException {
        if (text == null || text.isBlank())
            return 0d;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new ColumnValidateException(String.format("%s 必须为数字：%s", getName(), text));
        }
    }
}
