/*
 * Service exception for an unsupported document type, carrying the caller's message.
 */
package site.obvoro.common.core.other;

public class TBNotSupportException extends cn.cerc.db.core.ServiceException {
    private static final long serialVersionUID = 1L;

    public TBNotSupportException(String message) {
        super(message);
    }
}
