package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/**
 * 进销存模组的服务签名
 */
public class TradeServices {

    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
    }

    public static class TAppTranOD {
        public static final ServiceSign splitMKDetail = new ServiceSign("TAppTranOD.splitMKDetail");
        public static final ServiceSign mergeDetail = new ServiceSign("TAppTranOD.mergeDetail");
    }

    public static class TAppTranOD_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_append.execute");
    }

    public static class TAppTranOD_updateStatus1 {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_updateStatus1.execute");
    }
}
