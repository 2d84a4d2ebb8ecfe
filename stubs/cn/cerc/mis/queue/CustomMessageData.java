// Stand-in for the framework's CustomMessageData, written from this module's calls: the body of a
// queue message.
package cn.cerc.mis.queue;

public class CustomMessageData {
}
