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

    public static class TAppTranBC {
        public static final ServiceSign append = new ServiceSign("TAppTranBC.append");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranBC.updateStatus1");
        public static final ServiceSign recycle = new ServiceSign("TAppTranBC.recycle");
    }

    public static class TAppTranOD {
        public static final ServiceSign search_od = new ServiceSign("TAppTranOD.search_od");
        public static final ServiceSign search_ODPlan = new ServiceSign("TAppTranOD.search_ODPlan");
        public static final ServiceSign searchWorkDetail = new ServiceSign("TAppTranOD.searchWorkDetail");
        public static final ServiceSign updateDept = new ServiceSign("TAppTranOD.updateDept");
        public static final ServiceSign splitMKDetail = new ServiceSign("TAppTranOD.splitMKDetail");
        public static final ServiceSign autoMRP = new ServiceSign("TAppTranOD.autoMRP");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");

        public static final ServiceSign ODCopyToBC_1 = new ServiceSign("TAppTranOD.ODCopyToBC_1");
    }

    public static class TAppTranDA {
        public static final ServiceSign download = new ServiceSign("TAppTranDA.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranDA.modify");
        public static final ServiceSign update_finish = new ServiceSign("TAppTranDA.update_finish");
        public static final ServiceSign AppendShopingCar = new ServiceSign("TAppTranDA.AppendShopingCar");
    }

    public static class SvrTranFA {
        public static final ServiceSign clearObj = new ServiceSign("SvrTranFA.clearObj");
    }
}
