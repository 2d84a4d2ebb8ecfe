// Stand-in for the framework's AbstractDataRowQueue, written from this module's calls: a queue of
// DataRow messages; this program has no queue server, so a pushed message is consumed in-process at
// once by the queue's execute.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

public abstract class AbstractDataRowQueue {

    public abstract boolean execute(IHandle handle, DataRow data);

    public String getTopic() {
        return getClass().getSimpleName();
    }

    /** Consumes the message at once; returns its id (the topic and the message). */
    public String pushToLocal(IHandle handle, DataRow data) {
        execute(handle, data);
        return getTopic() + ":" + data.json();
    }
}
