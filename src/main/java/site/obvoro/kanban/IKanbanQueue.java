package site.obvoro.kanban;

/**
 * 看板数据的刷新队列（由定时器按启用看板的帐套推送 KanbanQueueData）
 */
public interface IKanbanQueue {
}
