// Stand-in for the framework's AsyncService, written from this module's calls: a service call put
// on the queue; this program has no separate queue server, so exec() runs the service in-process
// at once (its subject is kept for the log).
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.LocalService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncService {
    private static final Logger log = LoggerFactory.getLogger(AsyncService.class);
    private final IHandle handle;
    private final DataSet dataIn = new DataSet();
    private ServiceSign sign;
    private String subject;

    public AsyncService(IHandle handle) {
        this.handle = handle;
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
        DataSet dataOut = LocalService.call(handle, sign.id(), dataIn);
        if (dataOut.isFail())
            log.warn("{}: {}", subject, dataOut.message());
        return dataOut.isOk();
    }
}
