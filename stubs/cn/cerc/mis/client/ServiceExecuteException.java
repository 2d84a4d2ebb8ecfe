// Stand-in for the framework's ServiceExecuteException, written from this module's calls: a
// service call that failed, with its message.
package cn.cerc.mis.client;

import cn.cerc.db.core.ServiceException;

public class ServiceExecuteException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
