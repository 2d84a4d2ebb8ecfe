// Stand-in for the framework's AsyncService, written from this module's calls: runs a service later,
// here in a background thread of this program, with its own copy of the session.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.LocalService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncService {
    private static final Logger log = LoggerFactory.getLogger(AsyncService.class);
    private final DataSet dataIn = new DataSet();
    private ServiceSign sign;
    private String subject;

    public AsyncService(IHandle handle) {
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

    public boolean exec() {
        Thread thread = new Thread(() -> {
            try (AppSession session = new AppSession()) {
                DataSet result = LocalService.call(new Handle(session), sign.id(), dataIn);
                if (result.isFail())
                    log.warn("{}: {}", subject, result.message());
            }
        }, "async-" + sign.id());
        thread.setDaemon(true);
        thread.start();
        return true;
    }
}
