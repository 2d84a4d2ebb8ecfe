// Stand-in for the framework's AsyncService, written from this module's calls: a service call put
// on the queue; this program has no separate queue server, so exec() runs the service in-process
// at once, with the caller's corp and user. The outcome is written to the log under its subject
// (the product's message to the user is another program, not rebuilt).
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
    private String subject = "";
    private String message = "";

    public AsyncService(IHandle handle) {
        this.handle = handle;
    }

    public AsyncService(IHandle handle, ServiceSign sign) {
        this.handle = handle;
        this.sign = sign;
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

    public String message() {
        return message;
    }

    public String getSubject() {
        return subject;
    }

    /** Runs the call (with name, value, ... added to its head); false when it failed (see message). */
    public boolean exec(Object... args) {
        if (sign == null) {
            message = "没有指定要执行的服务";
            return false;
        }
        for (int i = 0; i + 1 < args.length; i += 2)
            dataIn.head().setValue(args[i].toString(), args[i + 1]);
        DataSet dataOut = LocalService.call(handle, sign.id(), dataIn);
        message = dataOut.message();
        if (dataOut.isOk())
            log.info("{} 执行完成", subject);
        else
            log.warn("{} 执行失败：{}", subject, dataOut.message());
        return dataOut.isOk();
    }
}
