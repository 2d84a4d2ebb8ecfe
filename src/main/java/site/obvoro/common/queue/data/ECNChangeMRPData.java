package site.obvoro.common.queue.data;

/**
 * ECN变更单MRP数据生成的消息：变更单号
 */
public class ECNChangeMRPData {
    private String ecn_no_;

    public String getEcn_no_() {
        return ecn_no_;
    }

    /**
     * Returns this so the ECN number can be set while building the message.
     */
    public ECNChangeMRPData setEcn_no_(String ecn_no_) {
        this.ecn_no_ = ecn_no_;
        return this;
    }
}
