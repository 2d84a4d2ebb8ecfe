// Stand-in for the framework's ServiceException, written from this module's calls.
package cn.cerc.db.core;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
