/*
 * Opens a new application session when constructed and closes it in close, so it fits
 * try-with-resources.
 */
package site.obvoro.common.task;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

/**
 * 定时任务推送队列消息所用的连线：本程序的会话（设置中的帐套与用户），用后关闭
 */
public class ProducerHandle extends Handle implements AutoCloseable {

    public ProducerHandle() {
        super(new AppSession());
    }

    @Override
    public void close() {
        getSession().close();
    }
}
