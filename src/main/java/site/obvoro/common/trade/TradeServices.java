/*
 * Groups remote service signatures by service, with one nested class per service and one constant
 * per callable method. Each constant wraps the text ClassName.methodName, so callers refer to a
 * method through a field instead of a literal. Renaming a service method therefore requires
 * changing the matching text here. Constants are created once, when their nested class is first
 * loaded, and are shared.
 */
package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/**
 * 进销存模组的服务签名
 */
public class TradeServices {

    /**
     * Signatures for the workflow service in this module: check answers that no flow is pending,
     * and the other two return empty results.
     */
    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
    }

    /**
     * Constant names follow the service method names exactly, including their mixed case, as in
     * SelectProduct and search_od.
     */
    public static class TAppTranOD {
        public static final ServiceSign splitMKDetail = new ServiceSign("TAppTranOD.splitMKDetail");
        public static final ServiceSign mergeDetail = new ServiceSign("TAppTranOD.mergeDetail");
        public static final ServiceSign search_od = new ServiceSign("TAppTranOD.search_od");
        public static final ServiceSign search_ODPlan = new ServiceSign("TAppTranOD.search_ODPlan");
        public static final ServiceSign download = new ServiceSign("TAppTranOD.download");
        public static final ServiceSign update_status = new ServiceSign("TAppTranOD.update_status");
        public static final ServiceSign searchWorkDetail = new ServiceSign("TAppTranOD.searchWorkDetail");
        public static final ServiceSign updateDept = new ServiceSign("TAppTranOD.updateDept");
        public static final ServiceSign autoMRP = new ServiceSign("TAppTranOD.autoMRP");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");
        public static final ServiceSign ODCopyToBC_1 = new ServiceSign("TAppTranOD.ODCopyToBC_1");
        public static final ServiceSign SearchODInfo = new ServiceSign("TAppTranOD.SearchODInfo");
        public static final ServiceSign createMKByOD = new ServiceSign("TAppTranOD.createMKByOD");
        public static final ServiceSign splitMK = new ServiceSign("TAppTranOD.splitMK");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranOD.deleteBody");
        public static final ServiceSign updateDescSpec = new ServiceSign("TAppTranOD.updateDescSpec");
    }

    /**
     * A service whose only entry point is execute gets a class of its own, named after the
     * service.
     */
    public static class TAppTranOD_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_append.execute");
    }

    /**
     * Same pattern as the class above, for the status service.
     */
    public static class TAppTranOD_updateStatus1 {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_updateStatus1.execute");
    }

    public static class SvrMrpBom {
        public static final ServiceSign search = new ServiceSign("SvrMrpBom.search");
        public static final ServiceSign append = new ServiceSign("SvrMrpBom.append");
        public static final ServiceSign download = new ServiceSign("SvrMrpBom.download");
        public static final ServiceSign modify = new ServiceSign("SvrMrpBom.modify");
        public static final ServiceSign update_status = new ServiceSign("SvrMrpBom.update_status");
        public static final ServiceSign searchMK = new ServiceSign("SvrMrpBom.searchMK");
        public static final ServiceSign searchMKorOD = new ServiceSign("SvrMrpBom.searchMKorOD");
    }

    public static class SvrMrpBomDetail {
        public static final ServiceSign search = new ServiceSign("SvrMrpBomDetail.search");
        public static final ServiceSign save = new ServiceSign("SvrMrpBomDetail.save");
        public static final ServiceSign copy = new ServiceSign("SvrMrpBomDetail.copy");
        public static final ServiceSign createDAorMK = new ServiceSign("SvrMrpBomDetail.createDAorMK");
        public static final ServiceSign updatePurStatus = new ServiceSign("SvrMrpBomDetail.updatePurStatus");
    }

    /**
     * Points at SvrMrpBomTotal.search, which filters by plan number, date range, level and
     * progress and returns up to MaxRecord_ rows, or 500 by default.
     */
    public static class SvrMrpBomTotal {
        public static final ServiceSign search = new ServiceSign("SvrMrpBomTotal.search");
    }

    /**
     * Each string must match the service's method name, here append, updateStatus1 and recycle.
     */
    public static class TAppTranBC {
        public static final ServiceSign append = new ServiceSign("TAppTranBC.append");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranBC.updateStatus1");
        public static final ServiceSign recycle = new ServiceSign("TAppTranBC.recycle");
    }

    public static class TAppTranDA {
        public static final ServiceSign download = new ServiceSign("TAppTranDA.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranDA.modify");
        public static final ServiceSign update_finish = new ServiceSign("TAppTranDA.update_finish");
        public static final ServiceSign AppendShopingCar = new ServiceSign("TAppTranDA.AppendShopingCar");
    }

    /**
     * Points at SvrTranFA.clearObj, which deletes the TranFAB rows of one document line identified
     * by TBNo_ and It_.
     */
    public static class SvrTranFA {
        public static final ServiceSign clearObj = new ServiceSign("SvrTranFA.clearObj");
    }

    /**
     * Points at TAppInspection: save seeds the inspection lines, search lists them, download lists
     * lot records, and update records scans.
     */
    public static class TAppInspection {
        public static final ServiceSign download = new ServiceSign("TAppInspection.download");
        public static final ServiceSign save = new ServiceSign("TAppInspection.save");
        public static final ServiceSign search = new ServiceSign("TAppInspection.search");
        public static final ServiceSign update = new ServiceSign("TAppInspection.update");
    }
}
