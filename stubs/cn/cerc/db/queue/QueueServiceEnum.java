// Stand-in for the framework's QueueServiceEnum, written from this module's calls: the queue
// server a queue would use. This program has no queue server: queues run in-process.
package cn.cerc.db.queue;

public enum QueueServiceEnum {
    Redis, Sqlmq, AliyunMNS, RabbitMQ
}
