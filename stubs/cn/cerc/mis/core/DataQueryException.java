// Stand-in for the framework's DataQueryException, written from this module's calls: data that a
// service looked for and did not find (or found where it must not be); the message is formatted.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String message) {
        super(message);
    }

    public DataQueryException(String format, Object... args) {
        super(String.format(format, args));
    }
}
