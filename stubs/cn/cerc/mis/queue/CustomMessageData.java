// Stand-in for the framework's CustomMessageData, written from this module's calls: the base of a
// queue message (an object whose fields are the message).
package cn.cerc.mis.queue;

public class CustomMessageData {

    /** A message is valid when its fields were set; subclasses check what they need. */
    public boolean validate() {
        return true;
    }
}
