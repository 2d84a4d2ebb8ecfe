/*
 * A ServiceException subtype built from a message alone.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.ServiceException;

public class WorkingException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }
}
