// Stand-in for the framework's AbstractObjectQueue, written from this module's calls: a queue of
// message objects. This program has no queue server, so appendToLocal consumes the message at once,
// in-process, with the caller's session.
package cn.cerc.mis.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.QueueServiceEnum;

public abstract class AbstractObjectQueue<T extends CustomMessageData> {
    private QueueServiceEnum service = QueueServiceEnum.Redis;

    public abstract Class<T> getClazz();

    public abstract boolean execute(IHandle handle, T data);

    public void setService(QueueServiceEnum service) {
        this.service = service;
    }

    public QueueServiceEnum getService() {
        return service;
    }

    /** Consumes the message now; returns whether it was done. */
    public boolean appendToLocal(IHandle handle, T data) {
        return execute(handle, data);
    }
}
