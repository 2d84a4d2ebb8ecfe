// Stand-in for the framework's AbstractObjectQueue, written from this module's calls: a queue of
// message objects. This program has no queue server, so appendToLocal consumes the message
// in-process at once: execute runs on the sender's handle, or, when the message names another
// corp, on a session of that corp with the sender's user; a failure is logged, as a consumer's
// would be.
package cn.cerc.mis.queue;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.QueueServiceEnum;
import cn.cerc.mis.core.AppSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractObjectQueue<T extends CustomMessageData> {
    private static final Logger log = LoggerFactory.getLogger(AbstractObjectQueue.class);
    private QueueServiceEnum service;

    public abstract Class<T> getClazz();

    public abstract boolean execute(IHandle handle, T data);

    public void setService(QueueServiceEnum service) {
        this.service = service;
    }

    /** Push queues are consumed as soon as a message arrives; in this program every queue is. */
    public boolean isPushMode() {
        return false;
    }

    /** The queue's name: the class's simple name. */
    public String getTopic() {
        return getClass().getSimpleName();
    }

    public void appendToLocal(IHandle handle, T data) {
        if (data.getCorpNo() == null || data.getCorpNo().isEmpty())
            data.setCorpNo(handle.getCorpNo());
        try {
            if (data.getCorpNo().equals(handle.getCorpNo())) {
                consume(handle, data);
            } else {
                try (AppSession session = new AppSession(data.getCorpNo(), handle.getUserCode(),
                        handle.getSession().getUserName())) {
                    consume(new Handle(session), data);
                }
            }
        } catch (Exception e) {
            log.error("{}: {}", getTopic(), e.getMessage(), e);
        }
    }

    private void consume(IHandle handle, T data) {
        if (!execute(handle, data))
            log.warn("{} ({}) did not finish its message", getTopic(), service);
    }
}
