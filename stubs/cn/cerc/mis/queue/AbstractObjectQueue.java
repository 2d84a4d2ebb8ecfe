// Stand-in for the framework's AbstractObjectQueue, written from this module's calls: a queue of
// message objects. This program has no queue server, so a message appended to it is consumed
// in-process at once by execute().
package cn.cerc.mis.queue;

import cn.cerc.db.core.IHandle;

public abstract class AbstractObjectQueue<T extends CustomMessageData> {

    public abstract Class<T> getClazz();

    public abstract boolean execute(IHandle handle, T data);

    public boolean isPushMode() {
        return false;
    }

    /** The queue's name: the class's simple name. */
    public String getTopic() {
        return getClass().getSimpleName();
    }

    /** Consumes the message now; returns the queue's name as the message's receipt. */
    public String appendToLocal(IHandle handle, T data) {
        if (!execute(handle, data))
            org.slf4j.LoggerFactory.getLogger(getClass()).warn("{}: message not consumed", getTopic());
        return getTopic();
    }
}
