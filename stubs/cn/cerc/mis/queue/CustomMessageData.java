// Stand-in for the framework's CustomMessageData, written from this module's calls: the body of a
// queue message, which carries the corp it is for (the sender's, unless the message names one).
package cn.cerc.mis.queue;

public class CustomMessageData {
    private String corpNo;

    public CustomMessageData() {
    }

    public String getCorpNo() {
        return corpNo;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }
}
