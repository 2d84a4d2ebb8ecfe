// Stand-in for the framework's DataQueryException, written from this module's calls: a record asked
// for is not there (or already is); the message is formatted from its arguments.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args));
    }
}
