package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/**
 * 进销存（交易）模组的服务签名
 */
public class TradeServices {

    public static class TAppTranOD {
        public static final ServiceSign search_od = new ServiceSign("TAppTranOD.search_od");
        public static final ServiceSign SearchODInfo = new ServiceSign("TAppTranOD.SearchODInfo");
        public static final ServiceSign createMKByOD = new ServiceSign("TAppTranOD.createMKByOD");
        public static final ServiceSign download = new ServiceSign("TAppTranOD.download");
        public static final ServiceSign splitMKDetail = new ServiceSign("TAppTranOD.splitMKDetail");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");
        public static final ServiceSign splitMK = new ServiceSign("TAppTranOD.splitMK");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranOD.deleteBody");
        public static final ServiceSign updateDescSpec = new ServiceSign("TAppTranOD.updateDescSpec");
    }

    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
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

    public static class TAppInspection {
        public static final ServiceSign download = new ServiceSign("TAppInspection.download");
        public static final ServiceSign save = new ServiceSign("TAppInspection.save");
        public static final ServiceSign search = new ServiceSign("TAppInspection.search");
        public static final ServiceSign update = new ServiceSign("TAppInspection.update");
    }
}
