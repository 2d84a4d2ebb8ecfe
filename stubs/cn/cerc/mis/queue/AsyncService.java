// Stand-in for the framework's AsyncService, written from this module's calls: a service call put
// on an in-process queue; exec() hands it over and returns, and the service then runs in the
// background with the caller's corp and user. The outcome is written to the log (the product's
// message to the user is another program, not rebuilt).
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.LocalService;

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
    private final IHandle handle;
    private String service;
    private String subject = "";
    private final DataSet dataIn = new DataSet();
    private String message = "";

    public AsyncService(IHandle handle) {
        this.handle = handle;
    }

    public AsyncService(IHandle handle, ServiceSign sign) {
        this.handle = handle;
        this.service = sign.id();
    }

    public AsyncService setSign(ServiceSign sign) {
        this.service = sign.id();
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

    /** Puts the call (with name, value, ... added to its head) on the queue. */
    public boolean exec(Object... args) {
        if (service == null) {
            message = "没有指定要执行的服务";
            return false;
        }
        for (int i = 0; i + 1 < args.length; i += 2)
            dataIn.head().setValue(args[i].toString(), args[i + 1]);
        String corpNo = handle.getCorpNo();
        String userCode = handle.getUserCode();
        String userName = handle.getSession().getUserName();
        String id = service;
        queue.submit(() -> {
            try (AppSession session = new AppSession(corpNo, userCode, userName)) {
                DataSet dataOut = LocalService.call(new Handle(session), id, dataIn);
                if (dataOut.isOk())
                    log.info("{} 执行完成", subject);
                else
                    log.warn("{} 执行失败：{}", subject, dataOut.message());
            } catch (Exception e) {
                log.error("{} 执行失败：{}", subject, e.getMessage(), e);
            }
        });
        return true;
    }
}
