/*
 * Tasks run unless task.service is exactly off; a missing setting or any other value, such as OFF,
 * counts as on.
 */
package site.obvoro.common.task;

import cn.cerc.db.core.ServerConfig;

/**
 * 定时任务：只在启用任务服务的主机上执行（设置 task.service，默认启用）
 */
public abstract class CustomSingleTask {

    public boolean enableTaskService() {
        return !"off".equals(ServerConfig.getProperty("task.service", "on"));
    }
}
