// Stand-in for the framework's DataUpdateException, written from this module's calls: a record
// could not be written.
package cn.cerc.mis.tools;

import cn.cerc.db.core.DataException;

public class DataUpdateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataUpdateException(String message) {
        super(message);
    }
}
