// Stand-in for the framework's DataException, written from this module's calls: a service exception
// about data (SvrMrpBomDetail.appendMK declares ServiceException for the data exceptions it passes on).
package cn.cerc.db.core;

public class DataException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}
