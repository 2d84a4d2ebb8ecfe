// Stand-in for the framework's DataQueryException, written from this module's calls: a record that
// is looked up is missing.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String message) {
        super(message);
    }
}
