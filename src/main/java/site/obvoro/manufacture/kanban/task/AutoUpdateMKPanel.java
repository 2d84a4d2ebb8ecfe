/*
 * Every fifteen minutes, when the task service is enabled, reads the account numbers configured
 * under the SvrMKPanel service name and appends one KanbanQueueData per account to QueueMKPanel.
 * All appends share one ProducerHandle, which try-with-resources closes after the loop.
 */
package site.obvoro.manufacture.kanban.task;

import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.obvoro.common.MyConfig;
import site.obvoro.common.Product4PLC;
import site.obvoro.common.ProductImpl;
import site.obvoro.common.task.CustomSingleTask;
import site.obvoro.common.task.ProducerHandle;
import site.obvoro.kanban.KanbanConfig;
import site.obvoro.kanban.KanbanQueueData;
import site.obvoro.manufacture.kanban.services.SvrMKPanel;

@Component
@Description("生产看板数据汇总定时器")
@LastModified(name = "李明", date = "2024-01-08")
public class AutoUpdateMKPanel extends CustomSingleTask {

    /**
     * 每十五分钟触发一次
     */
    @Scheduled(cron = "0 0/15 * * * ?")
    public void run() {
        // A disabled task service ends the run before any configuration is read or anything is
        // queued.
        if (!this.enableTaskService())
            return;

        ProductImpl product = MyConfig.product();
        // Worked out once before the loop so each account check is a cheap boolean test.
        boolean isChain = product instanceof Product4PLC;

        try (ProducerHandle handle = new ProducerHandle()) {
            // A new QueueMKPanel is created for each account, but all of them append through the
            // same handle.
            KanbanConfig.load(SvrMKPanel.class.getSimpleName()).forEach(corpNo -> {
                // 连锁版本跳过帐套 222023
                if (isChain && "222023".equals(corpNo))
                    return;

                // 加入推送队列
                new QueueMKPanel().appendToLocal(handle, new KanbanQueueData(corpNo));
            });
        }

    }
}
