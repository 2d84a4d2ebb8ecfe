// Stand-in for the framework's DataQueryException, written from this module's calls: data that a
// query did not find (a record that a service looks up is not there) or that breaks a rule.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args));
    }
}
