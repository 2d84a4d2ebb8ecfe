// Stand-in for the framework's DataException, written from this module's calls.
package cn.cerc.db.core;

public class DataException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}
