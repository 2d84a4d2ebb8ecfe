package site.obvoro.manufacture.kanban.services;

/**
 * 生产看板：其数据由 AutoUpdateMKPanel 每 15 分钟按启用的帐套（KanbanConfig.SvrMKPanel）推送 QueueMKPanel 汇总，
 * 存于 Redis 的一个 Hash（键以 SvrMKPanel 与帐套代码组成），供看板页面读取；看板页面属于其它模组。
 */
public class SvrMKPanel {
}
