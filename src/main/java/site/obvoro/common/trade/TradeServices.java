package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/**
 * 销售模组的服务签名
 */
public class TradeServices {

    public static class TAppTranBC {
        public static final ServiceSign append = new ServiceSign("TAppTranBC.append");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranBC.updateStatus1");
        public static final ServiceSign recycle = new ServiceSign("TAppTranBC.recycle");
    }

    public static class TAppTranOD {
        public static final ServiceSign ODCopyToBC_1 = new ServiceSign("TAppTranOD.ODCopyToBC_1");
    }
}
