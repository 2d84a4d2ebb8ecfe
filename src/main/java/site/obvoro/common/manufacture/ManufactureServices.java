package site.obvoro.common.manufacture;

import cn.cerc.mis.client.ServiceSign;

/**
 * 生产模组的服务签名
 */
public class ManufactureServices {

    public static class SvrStepDepute {
        public static final ServiceSign search = new ServiceSign("SvrStepDepute.search");
        public static final ServiceSign download = new ServiceSign("SvrStepDepute.download");
        public static final ServiceSign append = new ServiceSign("SvrStepDepute.append");
        public static final ServiceSign modify = new ServiceSign("SvrStepDepute.modify");
    }

    public static class SvrTranAM {
        public static final ServiceSign append = new ServiceSign("SvrTranAM.append");
        public static final ServiceSign modify = new ServiceSign("SvrTranAM.modify");
        public static final ServiceSign update_status = new ServiceSign("SvrTranAM.update_status");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranAM.deleteBody");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranAM.updateFlowH_B");
    }

    public static class SvrTranEO {
        public static final ServiceSign search = new ServiceSign("SvrTranEO.search");
        public static final ServiceSign download = new ServiceSign("SvrTranEO.download");
        public static final ServiceSign append = new ServiceSign("SvrTranEO.append");
        public static final ServiceSign modify = new ServiceSign("SvrTranEO.modify");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranEO.deleteBody");
        public static final ServiceSign importBAToEO = new ServiceSign("SvrTranEO.importBAToEO");
        public static final ServiceSign importWKToEO = new ServiceSign("SvrTranEO.importWKToEO");
        public static final ServiceSign searchNumber = new ServiceSign("SvrTranEO.searchNumber");
        public static final ServiceSign updateNumber = new ServiceSign("SvrTranEO.updateNumber");
        public static final ServiceSign update_status = new ServiceSign("SvrTranEO.update_status");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranEO.updateFlowH_B");
    }

    public static class TAppTranBA {
        public static final ServiceSign download = new ServiceSign("TAppTranBA.download");
        public static final ServiceSign searchExportData = new ServiceSign("TAppTranBA.searchExportData");
        public static final ServiceSign BAToBackBA = new ServiceSign("TAppTranBA.BAToBackBA");
        public static final ServiceSign getSortData = new ServiceSign("TAppTranBA.getSortData");
        public static final ServiceSign searchNumber = new ServiceSign("TAppTranBA.searchNumber");
        public static final ServiceSign updateNumber = new ServiceSign("TAppTranBA.updateNumber");
        public static final ServiceSign scanLotNo = new ServiceSign("TAppTranBA.scanLotNo");
        public static final ServiceSign saveLotNoDetail = new ServiceSign("TAppTranBA.saveLotNoDetail");
        public static final ServiceSign batchMake = new ServiceSign("TAppTranBA.batchMake");
        public static final ServiceSign batchMake_194005 = new ServiceSign("TAppTranBA.batchMake_194005");
        public static final ServiceSign batchUpdateWKDate = new ServiceSign("TAppTranBA.batchUpdateWKDate");
        public static final ServiceSign getWPData = new ServiceSign("TAppTranBA.getWPData");
        public static final ServiceSign updateWKDate = new ServiceSign("TAppTranBA.updateWKDate");
        public static final ServiceSign updateWorkDept = new ServiceSign("TAppTranBA.updateWorkDept");
    }

    public static class TAppTranBA_search {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_search.execute");
        public static final ServiceSign backPicking = new ServiceSign("TAppTranBA_search.backPicking");
    }

    public static class TAppTranBA_WKToBackBA {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_WKToBackBA.execute");
    }

    public static class TAppWorkPlan_search {
        public static final ServiceSign execute = new ServiceSign("TAppMakePlan.download");
    }

    public static class TAppMakePlan {
        public static final ServiceSign searchMake = new ServiceSign("TAppMakePlan.searchMake");
        public static final ServiceSign searchAllNotWork = new ServiceSign("TAppMakePlan.searchAllNotWork");
        public static final ServiceSign updateMakeNum = new ServiceSign("TAppMakePlan.updateMakeNum");
        public static final ServiceSign updateMakeDate = new ServiceSign("TAppMakePlan.updateMakeDate");
        public static final ServiceSign batchMake = new ServiceSign("TAppMakePlan.batchMake");
        public static final ServiceSign searchMergeMKDetails = new ServiceSign("TAppMakePlan.searchMergeMKDetails");
        public static final ServiceSign mergeMK = new ServiceSign("TAppMakePlan.mergeMK");
        public static final ServiceSign createDA = new ServiceSign("TAppMakePlan.createDA");
        public static final ServiceSign updateFinish = new ServiceSign("TAppMakePlan.updateFinish");
        public static final ServiceSign createMakeList = new ServiceSign("TAppMakePlan.createMakeList");
        public static final ServiceSign appendMakeList = new ServiceSign("TAppMakePlan.appendMakeList");
        public static final ServiceSign updateNeedNum = new ServiceSign("TAppMakePlan.updateNeedNum");
        public static final ServiceSign deleteMakeList = new ServiceSign("TAppMakePlan.deleteMakeList");
        public static final ServiceSign updatePurFlag = new ServiceSign("TAppMakePlan.updatePurFlag");
        public static final ServiceSign download = new ServiceSign("TAppMakePlan.download");
        public static final ServiceSign appendWorkPlan = new ServiceSign("TAppMakePlan.appendWorkPlan");
        public static final ServiceSign appendAllNotWork = new ServiceSign("TAppMakePlan.appendAllNotWork");
        public static final ServiceSign importMake = new ServiceSign("TAppMakePlan.importMake");
        public static final ServiceSign updateWorkNum = new ServiceSign("TAppMakePlan.updateWorkNum");
        public static final ServiceSign deleteWorkPlan = new ServiceSign("TAppMakePlan.deleteWorkPlan");
        public static final ServiceSign saveWorkPlanOriUP = new ServiceSign("TAppMakePlan.saveWorkPlanOriUP");
        public static final ServiceSign splitWorkNo = new ServiceSign("TAppMakePlan.splitWorkNo");
        public static final ServiceSign getPrintData = new ServiceSign("TAppMakePlan.getPrintData");
        public static final ServiceSign searchTotalMake = new ServiceSign("MakePlan_searchTotalMake.execute");
    }

    public static class TAppSubscribeDetail {
        public static final ServiceSign search = new ServiceSign("TAppSubscribeDetail.search");
        public static final ServiceSign updateFinish = new ServiceSign("TAppSubscribeDetail.updateFinish");
    }

    public static class TAppTranBA_batchAppend {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_batchAppend.execute");
    }

    public static class TAppTranBA_batchAppendNoCWCode {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_batchAppendNoCWCode.execute");
    }

    public static class TAppWorkPlan {
        public static final ServiceSign getBatchPrintData = new ServiceSign("TAppWorkPlan.getBatchPrintData");
    }
}
