// Stand-in for the framework's QueueServiceEnum, written from this module's calls: the kind of
// queue server a queue is kept on. This program has no queue server: queues consume in-process.
package cn.cerc.db.queue;

public enum QueueServiceEnum {
    Sqlmq
}
