// Stand-in for the framework's ServiceExecuteException, written from this module's calls: a called
// service failed, with its message.
package cn.cerc.mis.client;

public class ServiceExecuteException extends cn.cerc.db.core.ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
