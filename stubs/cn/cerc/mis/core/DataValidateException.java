// Stand-in for the framework's DataValidateException, written from this module's calls.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataValidateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    /** Stops with the message when the condition holds. */
    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }

    /** Stops with the message when the value equals the other one. */
    public static void stopRun(String message, Object value, Object other) throws DataValidateException {
        if (java.util.Objects.equals(value, other))
            throw new DataValidateException(message);
    }
}
