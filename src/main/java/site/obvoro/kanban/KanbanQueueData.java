/*
 * Queue message that carries only the account code, which is set at construction.
 */
package site.obvoro.kanban;

import cn.cerc.mis.queue.CustomMessageData;

/**
 * 看板刷新消息：只带帐套代码，队列以该帐套刷新其看板数据
 */
public class KanbanQueueData extends CustomMessageData {

    public KanbanQueueData(String corpNo) {
        setCorpNo(corpNo);
    }
}
