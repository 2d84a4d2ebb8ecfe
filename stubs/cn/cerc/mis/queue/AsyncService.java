// Stand-in for the framework's AsyncService, written from this module's calls: a service call put
// on an in-process queue; it runs later on a worker thread, in a session of its own for the same
// corp and user, so the caller does not wait for it.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncService {
    private static final Logger log = LoggerFactory.getLogger(AsyncService.class);
    private static final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AsyncService");
        thread.setDaemon(true);
        return thread;
    });
    private final ISession owner;
    private final DataSet dataIn = new DataSet();
    private ServiceSign sign;
    private String subject = "";

    public AsyncService(IHandle handle) {
        this.owner = handle.getSession();
    }

    public AsyncService setSign(ServiceSign sign) {
        this.sign = sign;
        return this;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public AsyncService setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    /** Queues the call; returns true once it is queued. */
    public boolean exec() {
        String corpNo = owner.getCorpNo(), userCode = owner.getUserCode(), userName = owner.getUserName();
        queue.submit(() -> {
            try (AppSession session = new AppSession(corpNo, userCode, userName)) {
                ServiceSign result = sign.callLocal(new Handle(session), dataIn);
                if (result.isFail())
                    log.warn("{}: {}", subject, result.message());
            }
        });
        return true;
    }
}
