package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/**
 * 贸易模组的服务签名
 */
public class TradeServices {
    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
    }

    public static class TAppInspection {
        public static final ServiceSign download = new ServiceSign("TAppInspection.download");
        public static final ServiceSign save = new ServiceSign("TAppInspection.save");
        public static final ServiceSign search = new ServiceSign("TAppInspection.search");
        public static final ServiceSign update = new ServiceSign("TAppInspection.update");
    }
}
