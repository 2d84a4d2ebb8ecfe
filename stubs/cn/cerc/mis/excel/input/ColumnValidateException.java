// Stand-in for the framework's ColumnValidateException, written from this module's calls: a cell
// of an imported Excel file that its column does not accept.
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {
    private static final long serialVersionUID = 1L;
    private int row;
    private int col;

    public ColumnValidateException(String message) {
        super(message);
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    ColumnValidateException at(int row, int col) {
        this.row = row;
        this.col = col;
        return this;
    }
}
